// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package net.java.ao;

/** An entity row with an int ID key; save() writes changed values. */
public interface Entity {
    int getID();

    void save();
}
