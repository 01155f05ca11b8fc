/*
 * Exposes a file's path and its name as two string accessors.
 */
package fi.weldevel.scicomp.zipper;

public interface FileDescriptor {
	String getFilePath();
	String getFileName();
}
