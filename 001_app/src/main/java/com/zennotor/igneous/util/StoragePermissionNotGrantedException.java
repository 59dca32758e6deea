package com.zennotor.igneous.util;

/**
 * Thrown where a file under the shared storage is reached without the storage permission.
 * Unchecked: callers catch it around file calls that declare nothing (FileUtils.fileOf and others).
 */
public class StoragePermissionNotGrantedException extends RuntimeException {
}
