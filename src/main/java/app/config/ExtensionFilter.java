/*
 * Lets a file chooser show every folder, so the user can still browse, and only the files whose
 * extension is one of the added ones, compared in lower case on both sides.
 */
package app.config;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files ending in one of the added extensions.
 */
public final class ExtensionFilter extends FileFilter {
    private Vector<String> extensions = new Vector<String>();
    private String description;

    public final void addExtension(String extension) {
        extensions.add(extension.toLowerCase());
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 rejects names with no dot and names whose only dot comes first, such as ".xml";
        // "Plan.XML" matches an added "xml", because the text after the last dot is compared.
        return dot > 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
    }

    public final String getDescription() {
        return description;
    }
}
