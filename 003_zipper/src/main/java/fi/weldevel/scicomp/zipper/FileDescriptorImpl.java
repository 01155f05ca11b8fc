/*
 * Holds a source file's path on disk and the name its entry gets inside the zip, both returned
 * unchanged.
 */
package fi.weldevel.scicomp.zipper;

public class FileDescriptorImpl implements FileDescriptor {
	private String path;
	private String FileName;
	
	public FileDescriptorImpl(String path, String fileName) {
		this.path = path;
		FileName = fileName;
	}

	@Override
	public String getFilePath() {
		return path;
	}

	@Override
	public String getFileName() {
		return FileName;
	}

}
