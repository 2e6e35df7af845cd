package dev.zenlenix.docs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The syntax an addon's README teaches, as the editor and the docs tool read it. */
final class EditorSyntax {
    private static final Pattern CODE = Pattern.compile("`([^`]+)`");

    private EditorSyntax() {}

    /** The README's syntax guide: its lines without the Requirements section. */
    static List<String> guide(List<String> readme) {
        List<String> guide = new ArrayList<>();
        boolean requirements = false;
        for (String line : readme) {
            // Like the Requirements table itself, the section runs to the next "## " heading.
            if (line.startsWith("## ")) {
                requirements = line.trim().equalsIgnoreCase("## Requirements");
            }
            if (!requirements) guide.add(line);
        }
        return guide;
    }

    /** The code spans of one table cell, each without its backticks, in order. */
    static List<String> forms(String cell) {
        List<String> forms = new ArrayList<>();
        Matcher code = CODE.matcher(cell);
        while (code.find()) forms.add(code.group(1));
        return forms;
    }
}
