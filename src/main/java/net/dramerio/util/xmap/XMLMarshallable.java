package net.dramerio.util.xmap;

import java.util.Collection;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;

/**
 * Interfejs, który udostępnia metody, dzięki którym klasa może zamieniać się w mapę klucz/wartość bliską XML
 */
public interface XMLMarshallable {
    /**
     * Znacznik specjalny, obsługiwany przez addHiddenAttribute, który pozwala zresetować listę atrybutów tylko
     * konfigurowalnych
     */
    public final static String RESET_HIDDEN_ATTS = "___RESET_HIDDEN_ATTS___214358348756__";

    /**
     * Zapisuje stan do Mapy
     */
    Map toXMap();

    /**
     * Odczytuje stan z Mapy
     */
    void fromXMap(Map m) throws InvalidFormatException;

    /**
     * Adds an Attribute that NEVER should be set <br>
     * (useful in some cases) Use only names as in {@link #toXMap()}
     * <p>
     * Special value {@link #RESET_HIDDEN_ATTS} can be used to reset hidden attributes to none
     * </p>
     */
    default void addHiddenAttribute(String attribute) {
    }

    /**
     * Adds each element of the collection as a hidden attribute
     */
    default void addHiddenAttributes(Collection<String> attributes) {
    }

}
