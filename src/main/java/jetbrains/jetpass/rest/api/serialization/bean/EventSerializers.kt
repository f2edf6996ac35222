/*
 * Spring configuration that declares one InheritedJSONSerializer bean per event-related API type,
 * pairing each interface with its JSON DTO class. The Event and Change serializers are returned as
 * built. The PrimitiveChange, AggregationChange, LinkChange and LinkData serializers first have
 * DTO setter references passed to selectByDefault, all inside the factory method, so the container
 * only receives the configured instance.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.event.AggregationChange
import jetbrains.jetpass.api.event.Change
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.event.LinkChange
import jetbrains.jetpass.api.event.LinkData
import jetbrains.jetpass.api.event.PrimitiveChange
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import jetbrains.jetpass.rest.dto.AggregationChangeJSON
import jetbrains.jetpass.rest.dto.ChangeJSON
import jetbrains.jetpass.rest.dto.EventJSON
import jetbrains.jetpass.rest.dto.LinkChangeJSON
import jetbrains.jetpass.rest.dto.LinkDataJSON
import jetbrains.jetpass.rest.dto.PrimitiveChangeJSON
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Both the class and the bean methods are open because Spring subclasses configuration classes for
 * proxying, and Kotlin makes classes and methods final by default.
 */
@Configuration
open class EventSerializers {
    @Bean
    open fun eventSerializer(): InheritedJSONSerializer<Event, EventJSON> {
        // The Class arguments name the source and target types at runtime, since the generic type
        // parameters are erased.
        return InheritedJSONSerializer(Event::class.java, EventJSON::class.java)
    }

    @Bean
    open fun changeSerializer(): InheritedJSONSerializer<Change, ChangeJSON> {
        return InheritedJSONSerializer(Change::class.java, ChangeJSON::class.java)
    }

    @Bean
    open fun primitiveChangeSerializer(): InheritedJSONSerializer<PrimitiveChange, PrimitiveChangeJSON> {
        val serializer: InheritedJSONSerializer<PrimitiveChange, PrimitiveChangeJSON> = InheritedJSONSerializer(PrimitiveChange::class.java, PrimitiveChangeJSON::class.java)
        with(serializer) {
            // Each selectByDefault call receives a setter reference on the DTO, so the selection
            // is tied to a real DTO property and a renamed setter fails at compile time.
            selectByDefault(PrimitiveChangeJSON::setFieldName)
            selectByDefault(PrimitiveChangeJSON::setFieldType)
            selectByDefault(PrimitiveChangeJSON::setNewValue)
            selectByDefault(PrimitiveChangeJSON::setOldValue)
        }

        return serializer
    }

    @Bean
    open fun aggregationChangeSerializer(): InheritedJSONSerializer<AggregationChange, AggregationChangeJSON> {
        val serializer: InheritedJSONSerializer<AggregationChange, AggregationChangeJSON> = InheritedJSONSerializer(AggregationChange::class.java, AggregationChangeJSON::class.java)
        with(serializer) {
            selectByDefault(AggregationChangeJSON::setFieldName)
            selectByDefault(AggregationChangeJSON::setFieldType)
            // Unlike the primitive case, no old or new value is selected; this DTO carries its
            // child changes instead.
            selectByDefault(AggregationChangeJSON::setChildChanges)
        }

        return serializer
    }

    @Bean
    open fun linkChangeSerializer(): InheritedJSONSerializer<LinkChange, LinkChangeJSON> {
        val serializer: InheritedJSONSerializer<LinkChange, LinkChangeJSON> = InheritedJSONSerializer(LinkChange::class.java, LinkChangeJSON::class.java)
        with(serializer) {
            selectByDefault(LinkChangeJSON::setFieldName)
            selectByDefault(LinkChangeJSON::setFieldType)
            // The added and removed setters are selected here alongside the field name and type.
            selectByDefault(LinkChangeJSON::setAdded)
            selectByDefault(LinkChangeJSON::setRemoved)
        }

        return serializer
    }

    @Bean
    open fun linkDataSerializer(): InheritedJSONSerializer<LinkData, LinkDataJSON> {
        val serializer: InheritedJSONSerializer<LinkData, LinkDataJSON> = InheritedJSONSerializer(LinkData::class.java, LinkDataJSON::class.java)
        with(serializer) {
            // LinkData is selected by its id and presentation only.
            selectByDefault(LinkDataJSON::setId)
            selectByDefault(LinkDataJSON::setPresentation)
        }

        return serializer
    }
}
