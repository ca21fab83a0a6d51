package com.belvenix.tools.doclets;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.Doc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Visibility rules shared by the doclet wrappers. A doc whose <code>@visibility</code> tag names a
 * level above the one chosen with the javadoc option <code>-visibility</code> is hidden.
 */
public class IsoGlobal {

    /** Known visibility levels, lowest first; the first one is the default. */
    private static final List<String> LEVELS = Arrays.asList("external", "internal");

    private static final Pattern VISIBILITY_TAG = Pattern.compile("@visibility\\s+(\\S+)");

    private static String visibility = LEVELS.get(0);

    /**
     * Sets the level chosen with the javadoc option <code>-visibility</code>.
     */
    public static void setVisibility(String level) {
        visibility = level == null ? LEVELS.get(0) : level.trim().toLowerCase();
    }

    public static boolean isVisible(Doc doc) {
        if (doc == null) return false;
        String comment = doc.getRawCommentText();
        Matcher m = VISIBILITY_TAG.matcher(comment == null ? "" : comment);
        if (!m.find()) return true;
        return LEVELS.indexOf(m.group(1).toLowerCase()) <= Math.max(0, LEVELS.indexOf(visibility));
    }

    /**
     * Returns the docs of classDocs that are visible at the chosen level.
     */
    public static ClassDoc[] excludeNonVisible(ClassDoc[] classDocs) {
        List<ClassDoc> visible = new ArrayList<ClassDoc>();
        if (classDocs != null) {
            for (ClassDoc classDoc : classDocs) if (isVisible(classDoc)) visible.add(classDoc);
        }
        return visible.toArray(new ClassDoc[0]);
    }
}
