/*
 * Declares a byte limit on a body parameter, with an interceptor that enforces it while the body
 * is read. The stream is wrapped only when the parameter carries SizeLimited; either way reading
 * proceeds to the next reader.
 */
package jetbrains.jetpass.rest.common.sizeLimit

import java.io.FilterInputStream
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ReaderInterceptor
import javax.ws.rs.ext.ReaderInterceptorContext

/**
 * A body parameter that may hold at most limit bytes; a longer body is answered with 413.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class SizeLimited(val limit: Long)

class SizeLimitInterceptor : ReaderInterceptor {
    override fun aroundReadFrom(context: ReaderInterceptorContext): Any? {
        val limit = context.annotations.filterIsInstance<SizeLimited>().firstOrNull()?.limit
        if (limit != null) {
            context.inputStream = object : FilterInputStream(context.inputStream) {
                private var count = 0L

                // End of stream (-1) is not counted.
                override fun read(): Int = super.read().also { if (it >= 0) counted(1) }

                override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) counted(it) }

                private fun counted(n: Int) {
                    count += n
                    // Only bytes actually read count. With limit 10, reads of 6 and then 5 bytes
                    // throw on the second, when the count reaches 11.
                    if (count > limit) throw WebApplicationException(Response.Status.REQUEST_ENTITY_TOO_LARGE)
                }
            }
        }
        return context.proceed()
    }
}
