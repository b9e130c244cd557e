package com.quaritec.massagechair.bluetooth;

/**
 * One saved chair, a row of the "entry" table. The name column holds the chair's Bluetooth name,
 * which the app also uses as the chair's id.
 */
public class BT_Details {
    /**
     * Row id of the "entry" table.
     */
    private long id;
    /**
     * The chair's Bluetooth name, which also serves as its id.
     */
    private String name;
    /**
     * The Bluetooth address passed to UartService.connect.
     */
    private String address;
    private int rssi;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
