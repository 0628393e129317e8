/*
 * Holds one category row read from a Cursor: an id plus plural and singular names in five
 * languages (en, de, fr, es, it). The constructor fills each name field only when its column is
 * not null, so absent names stay null. The getters return the stored values with no language
 * selection or fallback. equals and hashCode use the same eleven fields, so categories read from
 * identical rows compare equal and hash alike.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.maps.AvailableMapsContract;

public class Category {

    private int id;

    /**
     * Plural names per language; each is null when its column was null.
     */
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;

    /**
     * Singular forms come from their own columns and are independent of the plural names, so
     * either one may be null while the other is set.
     */
    private String nameEnSingular;
    private String nameDeSingular;
    private String nameFrSingular;
    private String nameEsSingular;
    private String nameItSingular;


    /**
     * Reads the current row by the indexes in AvailableMapsContract.Categories.Projection, so the
     * cursor must come from a query with that projection and be positioned on a row. The id is
     * read without a null check.
     */
    public Category(Cursor cursor) {
        id = cursor.getInt(AvailableMapsContract.Categories.Projection.ID);

        // regular category names
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_EN)) nameEn = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_EN);
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_DE)) nameDe = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_DE);
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_FR)) nameFr = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_FR);
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_ES)) nameEs = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_ES);
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_IT)) nameIt = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_IT);
        // column 6 is not read

        // singular category names
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_EN_SINGULAR)) nameEnSingular = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_EN_SINGULAR);
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_DE_SINGULAR)) nameDeSingular = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_DE_SINGULAR);
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_FR_SINGULAR)) nameFrSingular = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_FR_SINGULAR);
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_ES_SINGULAR)) nameEsSingular = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_ES_SINGULAR);
        if (!cursor.isNull(AvailableMapsContract.Categories.Projection.NAME_IT_SINGULAR)) nameItSingular = cursor.getString(AvailableMapsContract.Categories.Projection.NAME_IT_SINGULAR);
    }

    public int getId() {
        return id;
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

    public String getNameIt() {
        return nameIt;
    }

    public String getNameEs() {
        return nameEs;
    }

    public String getNameEnSingular() {
        return nameEnSingular;
    }

    public String getNameDeSingular() {
        return nameDeSingular;
    }

    public String getNameFrSingular() {
        return nameFrSingular;
    }

    public String getNameItSingular() {
        return nameItSingular;
    }

    public String getNameEsSingular() {
        return nameEsSingular;
    }

    @Override
    public boolean equals(Object o) {
        // Checks the id first, then each of the ten names with a null-safe comparison, so a null
        // name matches only another null name.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        if (id != category.id) return false;
        if (nameDe != null ? !nameDe.equals(category.nameDe) : category.nameDe != null)
            return false;
        if (nameDeSingular != null ? !nameDeSingular.equals(category.nameDeSingular) : category.nameDeSingular != null)
            return false;
        if (nameEn != null ? !nameEn.equals(category.nameEn) : category.nameEn != null)
            return false;
        if (nameEnSingular != null ? !nameEnSingular.equals(category.nameEnSingular) : category.nameEnSingular != null)
            return false;
        if (nameEs != null ? !nameEs.equals(category.nameEs) : category.nameEs != null)
            return false;
        if (nameEsSingular != null ? !nameEsSingular.equals(category.nameEsSingular) : category.nameEsSingular != null)
            return false;
        if (nameFr != null ? !nameFr.equals(category.nameFr) : category.nameFr != null)
            return false;
        if (nameFrSingular != null ? !nameFrSingular.equals(category.nameFrSingular) : category.nameFrSingular != null)
            return false;
        if (nameIt != null ? !nameIt.equals(category.nameIt) : category.nameIt != null)
            return false;
        return nameItSingular != null ? nameItSingular.equals(category.nameItSingular) : category.nameItSingular == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same eleven fields as equals in a 31-multiplier chain, with null names
        // contributing 0. The field order differs from equals, but the set of fields is the same,
        // so equal categories still get equal hashes.
        int result = id;
        result = 31 * result + (nameEn != null ? nameEn.hashCode() : 0);
        result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
        result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
        result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
        result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
        result = 31 * result + (nameEnSingular != null ? nameEnSingular.hashCode() : 0);
        result = 31 * result + (nameDeSingular != null ? nameDeSingular.hashCode() : 0);
        result = 31 * result + (nameFrSingular != null ? nameFrSingular.hashCode() : 0);
        result = 31 * result + (nameItSingular != null ? nameItSingular.hashCode() : 0);
        result = 31 * result + (nameEsSingular != null ? nameEsSingular.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, with names in single quotes; a null name appears as null.
        return "Category{" +
                "id=" + id +
                ", nameEn='" + nameEn + '\'' +
                ", nameDe='" + nameDe + '\'' +
                ", nameFr='" + nameFr + '\'' +
                ", nameIt='" + nameIt + '\'' +
                ", nameEs='" + nameEs + '\'' +
                ", nameEnSingular='" + nameEnSingular + '\'' +
                ", nameDeSingular='" + nameDeSingular + '\'' +
                ", nameFrSingular='" + nameFrSingular + '\'' +
                ", nameItSingular='" + nameItSingular + '\'' +
                ", nameEsSingular='" + nameEsSingular + '\'' +
                '}';
    }
}
