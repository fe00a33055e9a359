/*
 * Mutable pair of an attribute code and a data type code, both plain strings; nothing checks their
 * values.
 */
package com.renvevex.ims.fa.core.dao.util;

/**
 * Описатель атрибута: код и тип данных (см. DataType).
 */
public class Attribute implements Cloneable {

    /** Код атрибута */
    private String name;

    /** Тип данных */
    private String type;

    /**
     * Конструктор по умолчанию.
     */
    public Attribute() {
    }

    /**
     * Конструктор.
     *
     * @param name  код атрибута
     * @param type  тип данных
     */
    public Attribute(final String name, final String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    @Override
    public Attribute clone() throws CloneNotSupportedException {
        // super.clone makes a shallow copy, which is enough because both fields are immutable
        // Strings. The declared CloneNotSupportedException cannot occur here since the class
        // implements Cloneable.
        return (Attribute) super.clone();
    }
}
