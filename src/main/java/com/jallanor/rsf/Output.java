/*
 * Describes one device output: its name, unit, value type and numeric id, fixed at creation, plus
 * an enabled flag that starts false and is the only mutable field.
 */
package com.jallanor.rsf;

public class Output {
    private String name;
    private String unit;
    private ValueType type;
    private int id;
    private boolean enabled;

    public Output(String name, String unit, ValueType type, int id) {
        this.name = name;
        this.unit = unit;
        this.type = type;
        this.id = id;
        enabled = false;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getUnit() {
        return this.unit;
    }

    public ValueType getType() {
        return this.type;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean status) {
        this.enabled = status;
    }
}
