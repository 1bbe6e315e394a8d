package com.torrovik.common;

/**
 * Class that performs T2P resource file naming
 */
public class FileNameResolver {

    /**
     * Get the stored file name for the given Files.Name entry name
     *
     * @param fileName - Files.Name entry name
     *
     * @return changed file name for application file storage
     */
    public static String resolveFileName(String fileName) {
        // fileName must be a Files.Name constant name, not a stored file name; unknown names
        // throw.
        return Files.getFileName(fileName);
    }

}
