package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

/**
 * Category row read from a Cursor by fixed column positions, holding plural and singular names in
 * five languages.
 */
public class Category {

    private int id;

    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;

    private String nameEnSingular;
    private String nameDeSingular;
    private String nameFrSingular;
    private String nameEsSingular;
    private String nameItSingular;


    /**
     * Columns 1-5 hold plural names and 7-11 singular names, both in the order en, de, fr, es, it.
     * Column 0 is read as an int without a NULL check, so a NULL id becomes 0.
     */
    public Category(Cursor cursor) {
        id = cursor.getInt(0);

        // regular category names
        if (!cursor.isNull(1)) nameEn = cursor.getString(1);
        if (!cursor.isNull(2)) nameDe = cursor.getString(2);
        if (!cursor.isNull(3)) nameFr = cursor.getString(3);
        if (!cursor.isNull(4)) nameEs = cursor.getString(4);
        if (!cursor.isNull(5)) nameIt = cursor.getString(5);
        // column 6 is not read

        // singular category names
        if (!cursor.isNull(7)) nameEnSingular = cursor.getString(7);
        if (!cursor.isNull(8)) nameDeSingular = cursor.getString(8);
        if (!cursor.isNull(9)) nameFrSingular = cursor.getString(9);
        if (!cursor.isNull(10)) nameEsSingular = cursor.getString(10);
        if (!cursor.isNull(11)) nameItSingular = cursor.getString(11);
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
