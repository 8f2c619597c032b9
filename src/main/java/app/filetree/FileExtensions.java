/*
 * Converts between file names and vfs Name objects using the raw extension strings of a
 * MimeTypeMap. Extensions are matched as case-insensitive suffixes that include the leading dot.
 */
package app.filetree;

import vfs.MimeTypeMap;
import vfs.Name;

import java.util.List;

public class FileExtensions {
    public static String stripExtension(String filename) {
        // Uses the last dot, so "archive.tar.gz" gives "archive.tar" and ".hidden" gives an empty
        // string.
        int dotIndex = filename.lastIndexOf('.');
        boolean hasExtension = dotIndex != -1;
        return hasExtension ? filename.substring(0, dotIndex) : filename;
    }

    private static boolean endsWith(String str, String suffix, boolean caseSensitive) {
        if (!caseSensitive) {
            str = str.toLowerCase();
            suffix = suffix.toLowerCase();
        }
        return str.endsWith(suffix);
    }

    public static boolean hasAnyExtension(String filename, List<String> extensions) {
        // "photo.JPG" matches the extension "jpg" because the comparison ignores case.
        for (String extension : extensions)
            if (FileExtensions.endsWith(filename, "." + extension, false))
                return true;
        return false;
    }

    public static boolean hasSupportedExtension(String filename, MimeTypeMap supportedFileTypes) {
        return hasAnyExtension(filename, supportedFileTypes.getRawTypes());
    }

    public static Name splitExtension(String filename, MimeTypeMap supportedFileTypes) {
        // The first matching extension in getRawTypes order wins, so "a.tar.gz" gives "a.tar" if
        // "gz" comes before "tar.gz".
        for (String extension : supportedFileTypes.getRawTypes()) {
            String dotExtension = "." + extension;
            if (FileExtensions.endsWith(filename, dotExtension, false)) {
                // "Report.PDF" with extension "pdf" gives the base "Report" and keeps the original
                // case.
                String nameWithoutExtension = filename.substring(0, filename.length() - dotExtension.length());
                return new Name(nameWithoutExtension, supportedFileTypes.getMimeType(extension));
            }
        }
        throw new IllegalStateException("LocalNode node references file with unsupported extension");
    }

    public static String toFileName(Name name, MimeTypeMap supportedFileTypes) {
        // A name with an undefined mime type gets no extension at all.
        if (name.mimeType.isUndefined()) return name.name;
        String extension = supportedFileTypes.getRawType(name.mimeType);
        if (extension == null) throw new IllegalArgumentException("unsupported mime type");
        return name.name + "." + extension;
    }
}
