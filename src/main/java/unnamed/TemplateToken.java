/*
 * Tokens of a template document: templates, template, _name, match and question. Entries are
 * cached in declaration order.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TemplateToken {
    templates,
    template,
    _name,
    match,
    question;

    private static final EnumEntries<TemplateToken> ENTRIES;

    private TemplateToken() {
    }

    static {
        TemplateToken[] constants = values();
        ENTRIES = EnumEntriesKt.enumEntries(constants);
    }
}
