package com.branovex.sdk.downloader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.utils.IOUtils;
import com.google.protobuf.nano.MessageNano;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A simple storage mechanism for {@link Download}s.
 */
class DownloadStorage {

    private static final String STORAGE_FILE = "storage.dat";
    @NonNull
    private final File storage;

    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();
    private final Map<String, Download> cache;
    private volatile DownloadsProtocol.StorageDTO storageDTO;

    DownloadStorage(@NonNull File storage) {
        this.storage = storage;
        cache = Collections.synchronizedMap(new HashMap<String, Download>());
    }

    /**
     * Saves the download
     *
     * @param download the download to be saved
     * @throws IOException in case of storage problem
     */
    void save(@NonNull Download download) throws IOException {
        if (download == null) {
            throw new NullPointerException("NULL download can not be persisted");
        }
        cache.put(download.getId(), download);

        saveInternal(download, true, true);
    }


    /**
     * Retrieves a saved download with the specified id
     *
     * @param id download id
     * @return the download or null if no download with this id exists
     * @throws IOException in case of storage problem
     */
    @Nullable
    Download getDownload(@NonNull String id) throws IOException {
        boolean locked = false;
        try {
            Download d = cache.get(id);
            if (d != null) {
                return d;
            }

            locked = true;
            readLock.lock();

            DownloadsProtocol.DownloadDTO dto = getDownloadDto(id);
            Download download = Models.fromDto(dto);
            if (download != null) {
                cache.put(id, download);
            }
            return download;
        } finally {
            if (locked) {
                readLock.unlock();
            }
        }
    }

    /**
     * Deletes the {@link Download}
     *
     * @param id the id of the {@link Download} to be deleted
     * @return true, if the {@link Download} got successful deleted, false if no {@link Download} with
     * this id exists or delete fails
     * @throws IOException in case of storage problem
     */
    boolean delete(@NonNull String id) throws IOException {
        writeLock.lock();
        try {
            cache.remove(id);
            File file = getStorageFile(id);
            boolean r = file.exists() && file.delete();
            if (r) {

                getStorageDTO().ids = findAndRemove(getStorageDTO().ids, id);
                saveStorage();
            }
            return r;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * @return the number of stored {@link Download}s
     */
    int size() {
        return getStorageDTO().ids.length;
    }

    /**
     * @return the ids of all stored downloads
     */
    String[] getDownloadIds() {
        DownloadsProtocol.StorageDTO dto = getStorageDTO();
        return Arrays.copyOf(dto.ids, dto.ids.length);
    }

    /**
     * Finds and returns the first download with the specified state
     * @param state the state of the download
     * @return a {@link Download} with the specified state or null if no such download exists - this does not mean an
     * active download, the caller has to check if the download is also active
     * @throws IOException in case of storage problem
     */
    @Nullable
    Download getDownloadByState(int state) throws IOException {
        readLock.lock();
        try {
            DownloadsProtocol.StorageDTO storage = getStorageDTO();
            for (String downloadId : storage.ids) {
                Download cached = cache.get(downloadId);
                if (cached != null) {
                    if (cached.getState() == state) {
                        return cached;
                    }
                } else {
                    DownloadsProtocol.DownloadDTO dto = getDownloadDto(downloadId);
                    if (dto != null && dto.state == state) {
                        Download download = Models.fromDto(dto);
                        if (download != null) {
                            cache.put(downloadId, download);
                        }
                        return download;
                    }
                }

            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Increments the downloaded bytes of the specified download
     *
     * @param downloadId the download
     * @param persist    if the state should also be persisted
     * @param bytesLoaded number of bytes loaded
     * @throws IOException in case of storage problem
     */
    void incrementDownloadedBytes(String downloadId, boolean persist, int bytesLoaded) throws IOException {
        boolean locked = false;
        try {
            Download download = getDownload(downloadId);
            if (download != null) {
                download.setBytesDownloaded(download.getBytesDownloaded() + bytesLoaded);
                if (persist) {
                    writeLock.lock();
                    locked = true;
                    saveInternal(download, false, true);
                }
            }
        } finally {
            if (locked) {
                writeLock.unlock();
            }
        }
    }

    /**
     * @return a list of stored downloads
     */
    List<Download> getDownloads() throws IOException {
        List<Download> downloads = new ArrayList<>();
        for (String id : getStorageDTO().ids) {
            Download download = getDownload(id);
            if (download != null) {
                downloads.add(download);
            }
        }
        return downloads;
    }

    /**
     * Changes the finished state of the specified chunk
     *
     * @param downloadId the download id
     * @param chunkIndex chunk index of the downloadId
     * @throws IOException in case of storage problem
     */
    void finishedChunkDownload(String downloadId, int chunkIndex) throws IOException {
        writeLock.lock();
        try {
            Download cached = cache.get(downloadId);

            DownloadsProtocol.DownloadDTO dto;
            if (cached != null) {
                if (chunkIndex >= 0 && cached.getChunks() != null && chunkIndex < cached.getChunks().length) {
                    cached.getChunks()[chunkIndex].finished = true;
                }
                dto = Models.toDto(cached);
            } else {
                dto = getDownloadDto(downloadId);
            }
            if (dto != null) {
                if (chunkIndex >= 0 && chunkIndex < dto.chunks.length) {
                    dto.chunks[chunkIndex].finished = true;
                }
                saveInternal(dto, false, true);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Updates the state of the specified download and persists it
     * @param downloadId the download
     * @param newState the new state
     * @throws IOException in case of storage problem
     */
    void setDownloadState(String downloadId, int newState) throws IOException {
        writeLock.lock();
        try {
            DownloadsProtocol.DownloadDTO dto = null;
            Download cached = cache.get(downloadId);
            if (cached != null) {
                cached.setState(newState);
                dto = Models.toDto(cached);
            } else {
                dto = getDownloadDto(downloadId);
                //check for the state test, so we don't save if not needed
                if (dto != null && dto.state == newState) {
                    return;
                }
            }

            if (dto != null) {
                dto.state = newState;
                saveInternal(dto, false, true);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Persists all downloads
     *
     * @throws IOException in case of storage problem
     */
    void persist() throws IOException {
        writeLock.lock();
        try {
            saveStorage();
            for (Download download : new ArrayList<>(cache.values())) {
                saveInternal(download, true, true);
            }
        } finally {
            writeLock.unlock();
        }
    }

    File getStorageFile(Download download) {
        return getStorageFile(download.getId());
    }

    File getStorageFile(String id) {
        return new File(storage, id + ".dat");
    }

    private void saveInternal(Download download, boolean lockRequired, boolean persist) throws IOException {
        if (persist) {
            saveInternal(Models.toDto(download), lockRequired, true);
        } else {
            if (lockRequired) {
                writeLock.lock();
            }

            cache.put(download.getId(), download);
            try {
                getStorageDTO().ids = addElement(getStorageDTO().ids, download.getId());
            } finally {
                if (lockRequired) {
                    writeLock.unlock();
                }
            }
        }
    }

    private void saveInternal(DownloadsProtocol.DownloadDTO message, boolean lockRequired, boolean persist) throws IOException {
        if (lockRequired) {
            writeLock.lock();
        }
        try {
            getStorageDTO().ids = addElement(getStorageDTO().ids, message.id);
            if (persist) {
                store(message, getStorageFile(message.id));
                saveStorage();
            }
        } finally {
            if (lockRequired) {
                writeLock.unlock();
            }
        }
    }

    private DownloadsProtocol.StorageDTO getStorageDTO() {
        if (storageDTO == null) {
            readLock.lock();
            try {
                synchronized (this) {
                    if (storageDTO == null) {
                        DownloadsProtocol.StorageDTO dto = new DownloadsProtocol.StorageDTO();
                        File file = new File(storage, STORAGE_FILE);
                        if (file.exists()) {
                            try {
                                byte[] data = read(file);
                                MessageNano.mergeFrom(dto, data);
                            } catch (IOException e) {
                                Log.e("ContentValues", "Error while loading storage meta-data: " + e.getMessage(), e);
                            }
                        }
                        storageDTO = dto;
                    }
                }
            } finally {
                readLock.unlock();
            }
        }
        return storageDTO;
    }

    private void saveStorage() throws IOException {
        store(getStorageDTO(), new File(storage, STORAGE_FILE));
    }

    private byte[] read(File file) throws IOException {
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        try {
            return IOUtils.toByteArray(input);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    private void store(MessageNano message, File target) throws IOException {
        byte[] bytes = MessageNano.toByteArray(message);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
        try {
            out.write(bytes);
            out.close();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    private DownloadsProtocol.DownloadDTO getDownloadDto(String id) throws IOException {
        File storageFile = getStorageFile(id);
        if (!storageFile.exists()) {
            return null;
        }
        byte[] data = read(storageFile);
        if (data == null || data.length == 0) {
            return null;
        }
        return DownloadsProtocol.DownloadDTO.parseFrom(data);
    }

    private static String[] findAndRemove(String[] original, String element) {
        int idx = -1;
        for (int i = 0; i < original.length; i++) {
            String e = original[i];
            if (e.equals(element)) {
                idx = i;
                break;
            }
        }
        if (idx < 0) return original;
        String[] n = new String[original.length - 1];
        System.arraycopy(original, 0, n, 0, idx);
        System.arraycopy(original, idx + 1, n, idx, original.length - idx - 1);

        return n;
    }

    private static String[] addElement(String[] original, String element) {
        int idx = -1;
        for (int i = 0; i < original.length; i++) {
            String e = original[i];
            if (e.equals(element)) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) return original;

        String[] n = new String[original.length + 1];
        System.arraycopy(original, 0, n, 0, original.length);
        n[n.length - 1] = element;

        return n;
    }
}
