package it.synotix.fenophoto.net;

/**
 * The processing server's answer to an upload or a process request: the server path of the
 * stored or processed image, the folder it was processed in, and the parameters the server got.
 */
public class UploadObject {

    private String path;
    private String folderName;
    private String inputParameters;

    public String getPath() {
        return path;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getInputParameters() {
        return inputParameters;
    }
}
