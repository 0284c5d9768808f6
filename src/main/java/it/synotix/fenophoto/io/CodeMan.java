package it.synotix.fenophoto.io;

import java.util.UUID;

/**
 * Codes exchanged with the processing server.
 */
public class CodeMan {

    /**
     * A new, unique folder name for one processing run on the server.
     */
    public String getServerFolderName() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
