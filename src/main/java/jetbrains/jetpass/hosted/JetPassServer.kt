/*
 * Starts the hosted server. It builds the Spring context over the jetbrains.jetpass package and
 * publishes it through SpringUtils, so that bean delegates elsewhere can resolve. It then seeds
 * the store under the global lock. Finally it configures Jersey with the REST packages and
 * providers and mounts them on Jetty under /api/rest/. main blocks until the server stops.
 */
package jetbrains.jetpass.hosted

import javax.ws.rs.ext.ContextResolver

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.rest.common.CsvWriter
import jetbrains.jetpass.rest.common.JsonByDefaultFilter
import jetbrains.jetpass.rest.common.RestErrorMapper
import jetbrains.jetpass.rest.common.sizeLimit.SizeLimitInterceptor
import jetbrains.jetpass.service.api.JetPass
import jetbrains.jetpass.spring.SpringUtils

import mu.KotlinLogging

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.context.annotation.AnnotationConfigApplicationContext

private val logger = KotlinLogging.logger {}

/** JSON leaves out empty fields and ignores unknown ones. */
class ObjectMapperResolver : ContextResolver<ObjectMapper> {
    /**
     * NON_EMPTY leaves out null values, empty strings and empty collections. ALWAYS keeps the
     * entries inside maps and collections.
     */
    private val mapper = ObjectMapper().setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_EMPTY, JsonInclude.Include.ALWAYS))
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

    override fun getContext(type: Class<*>?): ObjectMapper = mapper
}

/**
 * Builds the Spring context, seeds the store and serves the REST resources at /api/rest/.
 */
fun start(): Server {
    val context = AnnotationConfigApplicationContext("jetbrains.jetpass")
    // Must come before any `by SpringUtils.bean()` delegate is read, including those used by seed
    // and by the Jersey resources.
    SpringUtils.context = context
    val jetPass = context.getBean(JetPass::class.java)
    // The seed runs on every start, under the same lock that requests use.
    legacyTransactional { seed() }
    // RESPONSE_SET_STATUS_OVER_SEND_ERROR makes error statuses use setStatus, so the container
    // does not replace the error entity written by the error mapper.
    val config = ResourceConfig().packages("jetbrains.jetpass.rest.api", "jetbrains.jetpass.hosted.rest")
        .register(JacksonFeature::class.java)
        .register(ObjectMapperResolver::class.java)
        .register(OAuthResourceFilter::class.java)
        .register(CsvWriter::class.java)
        .register(SizeLimitInterceptor::class.java)
        .register(RestErrorMapper::class.java)
        .register(JsonByDefaultFilter::class.java)
        .property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true)
    // Server(port) creates one ServerConnector. With port 0 the system picks a free port, which is
    // why the connector's localPort is logged.
    val server = Server(jetPass.port)
    server.handler = ServletContextHandler().apply { addServlet(ServletHolder(ServletContainer(config)), "/api/rest/*") }
    server.start()
    logger.info { "JetPass listens on port ${(server.connectors[0] as ServerConnector).localPort}" }
    // The token is printed only when rootTokenGiven is false.
    if (!jetPass.rootTokenGiven) logger.info { "Root token: ${jetPass.rootToken}" }
    return server
}

fun main() {
    start().join()
}
