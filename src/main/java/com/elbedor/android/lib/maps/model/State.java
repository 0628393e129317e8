/*
 * State model filled from one row of a states cursor: its own id, a country id, an optional
 * abbreviation and names in five languages. The constructor copies each column once, and nothing
 * changes afterwards; equals, hashCode and toString cover all eight fields.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.maps.AvailableMapsContract;

public class State {

    private int id;
    /**
     * Read without a NULL check, unlike the text columns.
     */
    private int countryId;
    private String abbreviation;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;

    /**
     * Reads the cursor's current row by the indexes in AvailableMapsContract.States.Projection, so
     * the query must use that projection and the cursor must sit on a row. id and countryId are
     * read directly, while the abbreviation and each name stay null when their column is NULL.
     * Reads are by index, so their order here does not matter.
     */
    public State(Cursor cursor) {
        id = cursor.getInt(AvailableMapsContract.States.Projection.ID);
        if (!cursor.isNull(AvailableMapsContract.States.Projection.ABBREVIATION)) {
            abbreviation = cursor.getString(AvailableMapsContract.States.Projection.ABBREVIATION);
        }
        countryId = cursor.getInt(AvailableMapsContract.States.Projection.COUNTRY_ID);
        if (!cursor.isNull(AvailableMapsContract.States.Projection.NAME_EN)) {
            nameEn = cursor.getString(AvailableMapsContract.States.Projection.NAME_EN);
        }
        if (!cursor.isNull(AvailableMapsContract.States.Projection.NAME_DE)) {
            nameDe = cursor.getString(AvailableMapsContract.States.Projection.NAME_DE);
        }
        if (!cursor.isNull(AvailableMapsContract.States.Projection.NAME_FR)) {
            nameFr = cursor.getString(AvailableMapsContract.States.Projection.NAME_FR);
        }
        if (!cursor.isNull(AvailableMapsContract.States.Projection.NAME_ES)) {
            nameEs = cursor.getString(AvailableMapsContract.States.Projection.NAME_ES);
        }
        if (!cursor.isNull(AvailableMapsContract.States.Projection.NAME_IT)) {
            nameIt = cursor.getString(AvailableMapsContract.States.Projection.NAME_IT);
        }

    }

    /**
     * @return the ID of the state.
     */
    public int getId() {
        return this.id;
    }

    public int getCountryId() {
        return countryId;
    }

    /**
     * Null when the row had no abbreviation.
     */
    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * No localized fallback exists here, unlike Country.getNameLocalized; callers choose among
     * these per-language getters, any of which may return null.
     */
    public String getNameEn() {
        return nameEn;
    }

    public String getNameDe() {
        return nameDe;
    }

    public String getNameFr() {
        return nameFr;
    }

    public String getNameIt() {
        return nameIt;
    }

    public String getNameEs() {
        return nameEs;
    }

    /**
     * Equal only when all eight fields match, with two null strings counted as equal; states
     * sharing an id but differing in any name are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        State state = (State) o;

        if (id != state.id) return false;
        if (countryId != state.countryId) return false;
        if (abbreviation != null ? !abbreviation.equals(state.abbreviation) : state.abbreviation != null)
            return false;
        if (nameEn != null ? !nameEn.equals(state.nameEn) : state.nameEn != null) return false;
        if (nameDe != null ? !nameDe.equals(state.nameDe) : state.nameDe != null) return false;
        if (nameFr != null ? !nameFr.equals(state.nameFr) : state.nameFr != null) return false;
        if (nameIt != null ? !nameIt.equals(state.nameIt) : state.nameIt != null) return false;
        return nameEs != null ? nameEs.equals(state.nameEs) : state.nameEs == null;

    }

    /**
     * Folds the fields in the order equals checks them: 31 times the running value plus each
     * field's hash, or 0 for null, which keeps the hash consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + countryId;
        result = 31 * result + (abbreviation != null ? abbreviation.hashCode() : 0);
        result = 31 * result + (nameEn != null ? nameEn.hashCode() : 0);
        result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
        result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
        result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
        result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "State{" +
                "id=" + id +
                ", countryId=" + countryId +
                ", abbreviation='" + abbreviation + '\'' +
                ", nameEn='" + nameEn + '\'' +
                ", nameDe='" + nameDe + '\'' +
                ", nameFr='" + nameFr + '\'' +
                ", nameIt='" + nameIt + '\'' +
                ", nameEs='" + nameEs + '\'' +
                '}';
    }
}
