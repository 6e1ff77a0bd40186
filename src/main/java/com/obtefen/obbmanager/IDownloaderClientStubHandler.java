package com.obtefen.obbmanager;

import com.obtefen.obbmanager.downloader_library.IStub;

/**
 * Receives the downloader client stub once it has been created.
 */
public interface IDownloaderClientStubHandler {
    /**
     * Called with the stub that connects the client to the download service.
     *
     * @param stub
     *            The created downloader client stub.
     */
    void onDownloaderClientHasBeenCreated(IStub stub);
}
