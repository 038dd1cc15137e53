/*
 * Gson model of one vehicle: the concession and the vehicle ID are boxed Integers that stay null
 * when absent, and Tiempo is kept as an unparsed string. @SerializedName maps each capitalized
 * JSON key onto its lowercase field.
 */
package com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Vehiculo {
    @SerializedName("Concesion")
    @Expose
    private Integer concesion;
    @SerializedName("IdVehiculo")
    @Expose
    private Integer idVehiculo;
    @SerializedName("Tiempo")
    @Expose
    private String tiempo;

    public Integer getConcesion() {
        return concesion;
    }

    public Integer getIdVehiculo() {
        return idVehiculo;
    }

    public String getTiempo() {
        return tiempo;
    }
}
