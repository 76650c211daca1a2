package com.melneza.webkit.internal.delivery;

/** Work that KernelDelivery runs over the install root while the delivery lock is held. */
final class FileAccess {
    private FileAccess() {
    }

    /** The untyped form of KernelInstaller.FileLoader that KernelDelivery's steps implement. */
    interface FileLoader extends KernelInstaller.FileLoader<Object> {
    }
}
