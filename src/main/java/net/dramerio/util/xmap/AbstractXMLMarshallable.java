/*
 * Base implementation of XMLMarshallable for subclasses to extend. toXMap starts an
 * insertion-ordered map that holds only the class alias under "class", and fromXMap only rejects a
 * null map, which leaves each subclass to write and read its own attributes. A lazily created set
 * of hidden attribute names can suppress entries, and the reset marker empties that set.
 */
package net.dramerio.util.xmap;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryUtil;

public class AbstractXMLMarshallable implements XMLMarshallable {

    /**
     * Null until the first attribute is hidden; toXMap treats null as nothing hidden.
     */
    protected Set<String> hiddenAttributes = null;

    /**
     * True only right after a reset through RESET_HIDDEN_ATTS; a later call to either add method
     * sets it back to false.
     */
    protected boolean resetAtts = false;

    /**
     * Default pusto
     */
    protected AbstractXMLMarshallable() {

    }

    /**
     * Sprawdza, czy wczytana mapa nie jest null. Nie ustawia nic w obiekcie, jeśli chodzi o
     * standardowe atrybuty - dziedziczenie!
     */
    @Override
    public void fromXMap(Map m) throws InvalidFormatException {

        // A null map raises NullPointerException rather than InvalidFormatException.
        if (m == null) {
            throw new NullPointerException("Map is null");
        }

    }

    /**
     * Dodaje atrybut class (o ile nie jest ukryty), w którym zapisuje alias nazwy klasy
     */
    @Override
    public Map toXMap() {
        // LinkedHashMap keeps keys in the order they are put, so "class" comes first.
        Map result = new LinkedHashMap();
        if (hiddenAttributes == null || !hiddenAttributes.contains("class")) {
            result.put("class", ClassFactoryUtil.getJavaClassnameAlias(this));
        }
        return result;
    }

    @Override
    public void addHiddenAttribute(String property) {
        if ("type".equals(property)) {
            System.err.println();
        }

        if (hiddenAttributes == null) {
            hiddenAttributes = new HashSet<>();
        }

        // The marker clears the set and is not stored itself, so it never counts as a hidden name.
        if (RESET_HIDDEN_ATTS.equals(property)) {
            hiddenAttributes.clear();
            resetAtts = true;
        } else {
            hiddenAttributes.add(property);
            resetAtts = false;
        }

    }

    @Override
    public void addHiddenAttributes(Collection<String> properties) {
        if (properties != null) {
            if (properties.contains("type")) {
                System.err.println();
            }
            if (hiddenAttributes == null) {
                hiddenAttributes = new HashSet<>();
            }
            hiddenAttributes.addAll(properties);
        }
        resetAtts = false;
    }

}
