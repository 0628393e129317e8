/*
 * Holds one continent row read from a Cursor: an id, a display order and names in five languages.
 * A null column leaves its field at its default, so a missing name stays null and a missing
 * display order stays 0. equals and hashCode cover all seven fields.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.maps.AvailableMapsContract;

public class Continent {
    
    private int id;
    /**
     * Stays 0 when its column is null, so getDisplayOrder and equals cannot tell a row without an
     * order from one that stores 0.
     */
    private int displayOrder;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    
    /**
     * Reads the current row by the indexes in AvailableMapsContract.Continents.Projection, so the
     * cursor must come from a query with that projection and be positioned on a row.
     */
    public Continent(Cursor cursor) {
        id = cursor.getInt(AvailableMapsContract.Continents.Projection.ID);
        if (!cursor.isNull(AvailableMapsContract.Continents.Projection.DISPLAY_ORDER)) displayOrder = cursor.getInt(AvailableMapsContract.Continents.Projection.DISPLAY_ORDER);
        if (!cursor.isNull(AvailableMapsContract.Continents.Projection.NAME_EN)) nameEn = cursor.getString(AvailableMapsContract.Continents.Projection.NAME_EN);
        if (!cursor.isNull(AvailableMapsContract.Continents.Projection.NAME_DE)) nameDe = cursor.getString(AvailableMapsContract.Continents.Projection.NAME_DE);
        if (!cursor.isNull(AvailableMapsContract.Continents.Projection.NAME_FR)) nameFr = cursor.getString(AvailableMapsContract.Continents.Projection.NAME_FR);
        if (!cursor.isNull(AvailableMapsContract.Continents.Projection.NAME_ES)) nameEs = cursor.getString(AvailableMapsContract.Continents.Projection.NAME_ES);
        if (!cursor.isNull(AvailableMapsContract.Continents.Projection.NAME_IT)) nameIt = cursor.getString(AvailableMapsContract.Continents.Projection.NAME_IT);
    }
    
    public int getId() {
        return id;
    }
    
    public int getDisplayOrder() {
        return displayOrder;
    }
    
    public String getNameEn() {
        return nameEn;
    }
    
    public String getNameDe() {
        return nameDe;
    }
    
    public String getNameFr() {
        return nameFr;
    }
    
    public String getNameEs() {
        return nameEs;
    }
    
    public String getNameIt() {
        return nameIt;
    }

    @Override
    public boolean equals(Object o) {
        // Null-safe comparison of every field; the order of the checks only decides how early a
        // mismatch returns.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Continent continent = (Continent) o;
        if (displayOrder != continent.displayOrder) return false;
        if (id != continent.id) return false;
        if (nameDe != null ? !nameDe.equals(continent.nameDe) : continent.nameDe != null)
            return false;
        if (nameEn != null ? !nameEn.equals(continent.nameEn) : continent.nameEn != null)
            return false;
        if (nameEs != null ? !nameEs.equals(continent.nameEs) : continent.nameEs != null)
            return false;
        if (nameFr != null ? !nameFr.equals(continent.nameFr) : continent.nameFr != null)
            return false;
        return nameIt != null ? nameIt.equals(continent.nameIt) : continent.nameIt == null;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals in a 31-multiplier chain, with null names as 0, so
        // equal continents hash alike.
        int result = id;
        result = 31 * result + displayOrder;
        result = 31 * result + (nameEn != null ? nameEn.hashCode() : 0);
        result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
        result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
        result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
        result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, with names in single quotes; a null name appears as null.
        return "Continent{" +
                "id=" + id +
                ", displayOrder=" + displayOrder +
                ", nameEn='" + nameEn + '\'' +
                ", nameDe='" + nameDe + '\'' +
                ", nameFr='" + nameFr + '\'' +
                ", nameEs='" + nameEs + '\'' +
                ", nameIt='" + nameIt + '\'' +
                '}';
    }
}
