/*
 * Holds one user annotation on a book: a key, its location as a parsed EpubCFI, the selected text,
 * a style type, a note and a color int. Style strings map to the Type enum with a fallback to
 * HIGHLIGHT, and malformed CFI strings are swallowed rather than thrown. Equality is decided by
 * key alone.
 */
package com.mitabex.epub.model;

// Epub Annotation(하이라이트 작업을 위한 모델객체)
public class EpubAnnotation {
    public enum Type {
        HIGHLIGHT("highlight"),
        UNDERLINE("underline"),
        STRIKE("strike");

        private String value;

        private Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Matching is exact and case-sensitive, and null or unknown strings fall back to
         * HIGHLIGHT; e.g. "Underline" yields HIGHLIGHT. Calling equals on the constant keeps a
         * null argument from throwing.
         */
        public static Type getEnum(String value) {
            if (HIGHLIGHT.getValue().equals(value)) return HIGHLIGHT;
            else if (UNDERLINE.getValue().equals(value)) return UNDERLINE;
            else if (STRIKE.getValue().equals(value)) return STRIKE;
            else return getDefault();
        }

        private static Type getDefault() {
            return HIGHLIGHT;
        }
    }

    private String key;
    private EpubCFI cfi;
    private String selectedText;
    private Type type = Type.HIGHLIGHT;
    private String note;
    private int color;

    public EpubAnnotation() {}

    public EpubAnnotation(String key, String cfi, String selectedText, String type, String note, int color) {
        // A malformed CFI leaves cfi null; the other fields are kept.
        try {
            this.key = key;
            this.selectedText = selectedText;
            this.type = Type.getEnum(type);
            this.note = note;
            this.color = color;
            // Parsed last so that every other field is already assigned when a malformed CFI
            // throws.
            this.cfi = new EpubCFI(cfi);
        } catch (EpubCFI.EpubCFIException e) {
        }
    }
    
    /**
     * Two annotations are equal when their keys match; an annotation with a null key equals
     * nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
    	if (o != null && o instanceof EpubAnnotation) {
    		EpubAnnotation other = (EpubAnnotation) o;
    		return other.key != null && other.key.equals(this.key);
    	}
    	return false;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public EpubCFI getCfi() {
        return cfi;
    }

    public void setCfi(String cfi) {
        // A null or malformed string leaves the current cfi untouched instead of clearing it.
        try {
            if (cfi != null)
                this.cfi = new EpubCFI(cfi);
        } catch (EpubCFI.EpubCFIException e) {
        }
    }

    public void setCfi(EpubCFI cfi) {
        this.cfi = cfi;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
    public void setType(String type) {
        this.type = Type.getEnum(type);
    }
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }


    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
