/*
 * Serves a saved backup file for download through an OAuth-protected REST endpoint. A request
 * first has to pass a read check on the backup settings. Then the current backup status decides
 * the outcome: with no status the answer is 404, and while a backup is running it is 400.
 * Otherwise a file name listed in the status's saved data is resolved inside the configured backup
 * folder and streamed back as an attachment.
 */
package jetbrains.jetpass.hosted.rest

import java.io.File
import java.io.FileInputStream

import javax.servlet.ServletContext
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.BadRequestException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

import org.apache.commons.io.IOUtils

@Path("settings/backup/files")
@OAuth
class DownloadBackupsResource {

    /**
     * Resolved from the Spring context through a delegate rather than injected by the REST
     * framework.
     */
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean()

    @GET
    @Path("{fileName}/content")
    fun download(@PathParam("fileName") fileName: String, @Context response: HttpServletResponse, @Context servletContext: ServletContext): Response? {
        val settingsDAO = daoContainer.jetPassSettingsDAO
        val settings: BackupSettings = settingsDAO.backupSettings

        // Users who may not read the backup settings must not see the backups either
        legacyTransactional {
            if (!settingsDAO.security.canRead(XdRoots.backupSettings)) {
                throw NotFoundException();
            }
        }

        val status: BackupSettings.Status? = settings.status;
        if (status == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        if (status.inProgress == true) {
            throw BadRequestException("Backup is in progress");
        }

        // The requested name must exactly match an entry in savedData, so only names recorded by a
        // backup are opened; any other name, or missing savedData, falls through to the 404 below.
        val backupFileName = status.savedData?.find { fileName == it.name }?.name

        if (backupFileName != null) {
            // The !! throws if the backup folder cannot be resolved.
            val resolvedBackupFolder: String = settingsDAO.backupSettings.resolvedBackupFolder!!
            val backupFile: File = File(File(resolvedBackupFolder), backupFileName);

            servletContext.getMimeType(backupFileName)?.let {
                response.contentType = it
            }
            // The file is opened only when the body is written and is closed by use afterwards;
            // copyLarge copies streams beyond 2 GB.
            val output = StreamingOutput { outputStream -> FileInputStream(backupFile).use { IOUtils.copyLarge(it, outputStream) } };
            return Response.ok(output).header("content-disposition", "attachment; filename = $backupFileName").header("content-type", servletContext.getMimeType(backupFileName) ?: MediaType.APPLICATION_OCTET_STREAM).build()
        }
        return Response.status(Response.Status.NOT_FOUND).build()

    }

}
