/*
 * Reads backup information from the server for export. One path asks the client registration
 * service for the backup folders and flattens the folders of all clients into one list, taking
 * clients from last to first. Another path sends a GET to the backup server's /metadata endpoint
 * with the folder path encoded in Base64 and deserializes the reply;
 * getAvailableBackupListMetadata just forwards its path to it. A third path streams all backup
 * events and turns each active, non-empty file event into a RemoteFileInfo. The conversion step
 * reads a static FileStoreFactory, so the event method stores its factory argument there before
 * any conversion runs.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.extra;

import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsStreamResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponseData;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInfo;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInformationProvider;
import ch.dorvovex.mycloud.desktop.client.backup.TakeoverBackupDTO;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportHelperImpl;
import ch.dorvovex.mycloud.desktop.client.filestore.ConvertedFileStoreAndRelativePath;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.DesktopBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.remote.RestUtils;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteRestQueryService;
import ch.dorvovex.mycloud.desktop.client.remote.writer.ClientRegistrationRestService;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.restore.RestoreComputerBean;
import ch.dorvovex.mycloud.desktop.client.util.Base64Encoder;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.InputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class ExtraExportHelperImpl implements ExtraExportHelper {


    private final static Logger LOG = LoggerFactory.getLogger(ExtraExportHelperImpl.class);
    private ComputerInformationProvider computerInformationProvider;
    /**
     * Static, so one value is shared by every instance; getAvailableBackupListMetadataSince
     * overwrites it on each call, and convertRemoteFileEventToRemoteFileInfo reads whatever was
     * stored last.
     */
    private static FileStoreFactory fileStoreFactory;


    private final BackgroundHttpClientProvider backgroundHttpClientProvider;
    private final SettingsProvider settingsProvider;
    private final RuntimeClientSettings runtimeClientSettings;
    private final DesktopBackendHttpClientProvider desktopBackendHttpClientProvider;
    private final SerializerUtils serializerUtils;
    private final ClientHttpUtils clientHttpUtils;
    private final RestUtils restUtils;
    private final FileUtils fileUtils;


    @Autowired
    public ExtraExportHelperImpl(PathFactory pathFactory,
                 SettingsProvider settingsProvider,
                 RuntimeClientSettings runtimeClientSettings,
                 DesktopBackendHttpClientProvider desktopBackendHttpClientProvider,
                 BackgroundHttpClientProvider backgroundHttpClientProvider,
                 SerializerUtils serializerUtils, ClientHttpUtils clientHttpUtils,
                 RestUtils restUtils, FileUtils fileUtils,
                                 ApplicationEventPublisher applicationEventPublisher) {


        this.backgroundHttpClientProvider = backgroundHttpClientProvider;
        this.settingsProvider = settingsProvider;
        this.runtimeClientSettings = runtimeClientSettings;
        this.desktopBackendHttpClientProvider = desktopBackendHttpClientProvider;
        this.serializerUtils = serializerUtils;
        this.clientHttpUtils = clientHttpUtils;
        this.restUtils = restUtils;
        this.fileUtils = fileUtils;
    }


    public void oldStartDownloadBackups() {

        ExportHelperImpl exportHelper = new ExportHelperImpl();
        Path exportDirectory = exportHelper.getDefaultExportDirectory(null);
        LOG.info("1. exportDirectory: {}" , exportDirectory);

        Path exportDirectoryWithTimeStamp = exportHelper.getExportDirectoryWithTimestamp(exportDirectory);
        LOG.info("2. exportDirectoryWithTimeStamp: {}" , exportDirectoryWithTimeStamp);

        ClientRegistrationRestService clientRegistrationRestService = null;
        List<GetBackupFoldersResponseData.Client.BackupFolder> backupFolders = getAvailableBackupList(clientRegistrationRestService);

        LOG.info("3. LISTA FOLDERS");
        for(GetBackupFoldersResponseData.Client.BackupFolder folder : backupFolders) {
            LOG.info(" FOLDER: {}  {}   {} ",folder.displayName, folder.path, folder.active );
        }

        BackupFoldersMetadataResponse backupFoldersMetadata = getAvailableBackupListMetadata(clientRegistrationRestService,"/Backup/");
        LOG.info("3. LISTA FOLDERS METADATA");

        if(backupFoldersMetadata != null && backupFoldersMetadata.getDirectories() != null) {
            for(BackupDirectory folder : backupFoldersMetadata.getDirectories()) {
                LOG.info(" FOLDER: {}  {}   {} ",folder.getName(), folder.getPath());
            }

        }

        List<RemoteFileInfo> remoteFileInfos = null;
        RemoteRestQueryService remoteRestQueryService = null;
        remoteFileInfos = getAvailableBackupListMetadataSince(remoteRestQueryService, fileStoreFactory);

        for(RemoteFileInfo fi : remoteFileInfos) {
            LOG.info("** DETTAGLIO EVENTO remote: {}  size: {}  local: {}   levels: {}", fi.getRemoteFolderPath(), fi.getSize(), fi.getRelativeFilePath(), fi.getFolderLevels());
        }

        RemoteFileInfo fi = remoteFileInfos.get(0);


    }

    /**
     * Builds the list by walking the clients from last to first and appending every folder of each
     * client in its own order; for example, clients [A(f1, f2), B(), C(f3)] give [f3, f1, f2].
     */
    @Override
    public List<GetBackupFoldersResponseData.Client.BackupFolder>   getAvailableBackupList(ClientRegistrationRestService clientRegistrationRestService){
        GetBackupFoldersResponse getBackupFoldersResponse = clientRegistrationRestService.getBackupFolders();

        // A status other than OK is only logged; processing continues with whatever data the
        // response carries.
        if (getBackupFoldersResponse.getStatus() != GetBackupFoldersResponse.Status.OK) {

            LOG.warn("GetBackupFoldersResponse {} ", getBackupFoldersResponse);

        }

        // Missing data yields an empty list rather than null, so callers can iterate the result
        // directly.
        if (getBackupFoldersResponse.data == null) {
            LOG.warn("getBackupFoldersResponse.data  == null ");
            return new ArrayList<>();
        }

        // With no clients, both loops below do nothing and the method returns an empty list.
        if(getBackupFoldersResponse.data.clients.isEmpty()) {
            LOG.info("No Backups available {}", getBackupFoldersResponse);
        }
        LOG.info("available Backups: {}", getBackupFoldersResponse.data);

        // get last to first
        for (int i = getBackupFoldersResponse.data.clients.size() - 1; i >= 0; i--) {
            // This first pass only logs the clients that have folders; the list itself is built in
            // the next loop.
            if (!getBackupFoldersResponse.data.clients.get(i).backupFolders.isEmpty()) {

                LOG.info("client: {} has backup data {}", getBackupFoldersResponse.data.clients.get(i).computerName, getBackupFoldersResponse.data.clients.get(i).backupFolders);
            }
        }
        // get last to first
        List<GetBackupFoldersResponseData.Client.BackupFolder> list = new ArrayList<>();
        for (int i = getBackupFoldersResponse.data.clients.size() - 1; i >= 0; i--) {
            // Clients without folders are skipped; the inner loop would add nothing for them
            // anyway.
            if (!getBackupFoldersResponse.data.clients.get(i).backupFolders.isEmpty()) {
                for( GetBackupFoldersResponseData.Client.BackupFolder folder: getBackupFoldersResponse.data.clients.get(i).backupFolders) {
                    list.add(folder);
                }
            }

        }


        return list;
    }


    private RestoreComputerBean map2RestoreComputerBean(GetBackupFoldersResponseData.Client client) {
        ComputerInfo computerInfo = this.computerInformationProvider.getComputerInfo();
        return new RestoreComputerBean(true, client.computerName, new TakeoverBackupDTO(client.uid, computerInfo.computerName, computerInfo.serialNumber, computerInfo.macAddress, computerInfo.userName));
    }



    /**
     * The result comes entirely from getBackupFoldersMetadata for the given path.
     */
    @Override
    public BackupFoldersMetadataResponse getAvailableBackupListMetadata(ClientRegistrationRestService clientRegistrationRestService, String path){

        return getBackupFoldersMetadata(path);

    }


    /**
     * Returns null, not an empty list, when the event stream status is not OK, so callers must
     * check for null before iterating. Otherwise it keeps only events whose metadata is active and
     * whose size is above zero; an event of size 0, or an inactive one, is dropped.
     */
    @Override
    public List<RemoteFileInfo> getAvailableBackupListMetadataSince(RemoteRestQueryService remoteRestQueryService, FileStoreFactory fileStoreFactory) {
        // This must run before the stream below, because the conversion method reads the static
        // field rather than this parameter.
        ExtraExportHelperImpl.fileStoreFactory = fileStoreFactory;
        GetAllEventsStreamResponse allEventsStreamResponse = remoteRestQueryService.getAllBackupEventsStream();
        final boolean ok = allEventsStreamResponse.status == GetAllEventsStreamResponse.Status.OK;
        if (!ok) {
            // The two placeholders are filled with a blank and an empty string, so the message
            // shows only the response.
            LOG.warn("Failed to get events after {}/{} from server. Response: {}", " ", "", allEventsStreamResponse);
            return null;
        }
        // The parallel stream converts events concurrently, but Collectors.toList keeps the order
        // of the source event list in the result.
        List<RemoteFileInfo> remoteFileEventsStream = allEventsStreamResponse.remoteFileEvents.parallelStream().filter(p -> p.getFileMetaInfo().active).filter(p -> p.getFileMetaInfo().size > 0).map(this::convertRemoteFileEventToRemoteFileInfo)
                .collect(Collectors.toList());


        return remoteFileEventsStream;
    }

    /**
     * Asks the shared factory to split the event metadata into a file store and a relative path,
     * then builds a FileMetaInfo from those plus the user id, size, timestamps and ETag. The
     * result wraps that FileMetaInfo together with the original event.
     */
    private RemoteFileInfo convertRemoteFileEventToRemoteFileInfo(GetAllEventsResponse.RemoteFileEvent remoteEvent) {

        GetAllEventsResponse.FileMetaInfo fmi = remoteEvent.getFileMetaInfo();
        // This depends on the static factory set by getAvailableBackupListMetadataSince; called
        // before that, the field has no value.
        ConvertedFileStoreAndRelativePath convertedFileStoreAndRelativePath = fileStoreFactory.fromGetAllEventsResponseFileMetaInfo(fmi);

        FileStore convertedFileStore = convertedFileStoreAndRelativePath.getFileStore();
        RelativeSyncPath convertedRelativePath = convertedFileStoreAndRelativePath.getRelativePath();

        FileMetaInfo fi = new FileMetaInfo(convertedFileStore, fmi.userid, convertedRelativePath, fmi.size,
                fmi.modificationDateTime, fmi.lastUploadDateTime, true,
                false, fmi.ETag
        );

        return new RemoteFileInfo(remoteEvent, fi);
    }

    private boolean filterOtherComputersAndNonBackedUpDirectory(GetAllEventsResponse.RemoteFileEvent remoteFileEvent) {
        ConvertedFileStoreAndRelativePath convertedFileStoreAndRelativePath =
                fileStoreFactory.fromGetAllEventsResponseFileMetaInfo(remoteFileEvent.getFileMetaInfo());
        return convertedFileStoreAndRelativePath.getFileStore() != null;
    }


    /**
     * Sends one authenticated GET for the folder's metadata. Any status other than 200 becomes an
     * unknownProblem response carrying the response text. On 200 the body is deserialized into
     * BackupFoldersMetadataResponse. An exception raised anywhere in the request is handed to
     * restUtils together with a mapper that turns a message into an unknownProblem response.
     */
    @Override
    public BackupFoldersMetadataResponse getBackupFoldersMetadata(String folder) {

        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getBackupServerURI() + "/metadata")
                .queryParam("p", Base64Encoder.encodePathToMonoCompatibleBase64(folder));
        // The same token is sent both as the Authorization bearer value and as the cookie value
        // below.
        String bearer = settingsProvider.get().getBearerToken();

        LOG.info("{}", uriComponentsBuilder.toUriString());

        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        // The client id comes from a separate settings lookup and is sent in its own header.
        httpGet.addHeader("clientid", settingsProvider.get().getClientid());

        httpGet.addHeader("Authorization", "Bearer " + bearer);
        httpGet.addHeader("Cookie", "mycloud-secure_cookie=" + bearer);
        httpGet.addHeader("Host", "backup-storage.prod.mdl.example");

        // Timeouts are set on the request before it is executed, so they apply to this call.
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);
        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

        // Try-with-resources closes the response even when the method returns from inside the
        // block.
        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {

            boolean streaming = response.getEntity().isStreaming();

            HttpEntity responseEntity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only exactly 200 counts as success; any other code, including other 2xx codes, is
            // reported as a problem.
            if (200 != statusCode) {
                LOG.warn("Transfer failed. Failed to get recent remoteFileEvents, statusCode: {}", statusCode);
                return BackupFoldersMetadataResponse.unknownProblem("getFolders failed. : " + response);
            }
            // The decorator wraps the body stream under the label shown, so reading it during
            // deserialization is logged against this request; the stream is closed once the object
            // is built.
            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-GetBackupFoldersResponse", responseEntity.getContent(), httpGet)) {

                return serializerUtils.toObject(responseContent, BackupFoldersMetadataResponse.class);
            }
        } catch (Exception e) {
            // Whatever restUtils returns becomes the method's result; the lambda supplies the
            // unknownProblem response built from the message.
            return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> BackupFoldersMetadataResponse.unknownProblem(message));
        }
    }

}
