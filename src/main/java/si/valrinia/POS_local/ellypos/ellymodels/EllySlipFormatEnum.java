/*
 * Lists the three slip formats IMAGE, TEXT and DATA, each carrying a string equal to its own name.
 * Jackson writes each constant as that string and reads it back through fromValue.
 */
package si.valrinia.POS_local.ellypos.ellymodels;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum EllySlipFormatEnum {
    IMAGE("IMAGE"),
    TEXT("TEXT"),
    DATA("DATA");

    private String value;

    EllySlipFormatEnum(String value) {
        this.value = value;
    }

    /**
     * Marked as the JSON form, so a constant is written as its plain string, for example TEXT
     * becomes "TEXT".
     */
    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Scans the constants and matches their strings exactly and case-sensitively; "text", an
     * unknown string or null all end the loop without a match and return null, not an exception.
     */
    @JsonCreator
    public static EllySlipFormatEnum fromValue(String value) {
        for (EllySlipFormatEnum d : EllySlipFormatEnum.values()) {
            if(d.value.equals(value)) {
                return d;
            }
        }

        return null;
    }

}
