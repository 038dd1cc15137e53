/*
 * Plain data holder of five public string fields, each null until something assigns it.
 */
package model;

public class Concesion {
    public String id;
    public String name;
    public String comment;
    public String code;
    public String color;
}
