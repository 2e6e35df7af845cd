package dev.zenlenix.docs;

import java.util.ArrayList;
import java.util.List;

/** The little Markdown the docs tool reads. */
final class MiniMarkdown {

    private MiniMarkdown() {}

    /** A table row's cells, trimmed, without the outer pipes. A pipe escaped as "\|" stays in its
     *  cell as "|", and so does a pipe inside a code span. */
    static List<String> cells(String row) {
        List<String> cells = new ArrayList<>();
        String text = row.trim();
        StringBuilder cell = new StringBuilder();
        boolean code = false;
        boolean closed = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            closed = false;
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '|') {
                cell.append('|');
                i++;
            } else if (c == '`' && (code || text.indexOf('`', i + 1) >= 0)) {
                // a backtick with no partner later in the row opens no span
                code = !code;
                cell.append(c);
            } else if (c == '|' && !code) {
                if (i > 0) cells.add(cell.toString().trim());
                cell.setLength(0);
                closed = true;
            } else {
                cell.append(c);
            }
        }
        if (!closed) cells.add(cell.toString().trim());
        return cells;
    }
}
