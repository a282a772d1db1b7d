package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * Styles are plain strings compared with equals, so style values must match these spellings and
 * case exactly.
 */
public final class ChooserInputValueSetStyle
{
    /**
     * Each {@link ChooserInputValue} may be individually selected.
     */
    public static final String MultiChoice = "MultiChoice";

    /**
     * Only one {@link ChooserInputValue} may be selected.
     */
    public static final String SingleChoice = "SingleChoice";

    /**
     * Unspecified style, this is the default.
     */
    public static final String Unspecified = "Unspecified";

    public static final ChooserInputValueSetStyle INSTANCE = new ChooserInputValueSetStyle();

    private ChooserInputValueSetStyle()
    {
    }
}
