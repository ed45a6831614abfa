package com.sun.kvem.location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A landmark on the toolkit's side (the device has its own JSR-179 copy): a
 * name, a description, coordinates, an address and the categories it is in.
 * The landmark stores (LandmarkDB, LocationBridge) keep landmarks as the bytes
 * serialize() gives: the name, then the description, the coordinates and the
 * address, each after a flag saying it is there, then the categories (a count
 * and the names), strings written by DataOutputStream.writeUTF. The record id
 * is the landmark's place in its store, not part of the data.
 */
public class Landmark {

    private String name;
    private String description;
    private QualifiedCoordinates coordinates;
    private AddressInfo addressInfo;
    private String[] categories = new String[0];
    /**
     * Stays -1 until a store assigns a place. serialize leaves it out, so copies and deserialized
     * landmarks start at -1.
     */
    private int recordId = -1;

    public Landmark(String name, String description, QualifiedCoordinates coordinates,
                    AddressInfo addressInfo) {
        this.name = name;
        this.description = description;
        this.coordinates = coordinates;
        this.addressInfo = addressInfo;
    }

    /** A copy of the landmark, its record id aside. */
    public Landmark(Landmark landmark) {
        // The copy goes through the serialized bytes, so it builds new coordinates, address and
        // categories rather than sharing them. The source's name must not be null.
        this(landmark.serialize());
    }

    /** The landmark the bytes of serialize() describe. */
    public Landmark(byte[] data) {
        // Fields are read in exactly the order serialize writes them. Changing one side without
        // the other breaks stored landmarks.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            name = in.readUTF();
            description = in.readBoolean() ? in.readUTF() : null;
            if (in.readBoolean()) {
                // The arguments are evaluated left to right, so the five reads follow the order
                // serialize writes them in.
                coordinates = new QualifiedCoordinates(in.readDouble(), in.readDouble(),
                        in.readFloat(), in.readFloat(), in.readFloat());
            }
            if (in.readBoolean()) {
                addressInfo = new AddressInfo();
                for (int field = 1; field <= AddressInfo.FIELDS; field++) {
                    addressInfo.setField(field, in.readBoolean() ? in.readUTF() : null);
                }
            }
            // Data that is too short hits EOFException, which comes out as
            // IllegalArgumentException.
            categories = new String[in.readInt()];
            for (int i = 0; i < categories.length; i++) {
                categories[i] = in.readUTF();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a landmark: " + e);
        }
    }

    public byte[] serialize() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF throws NullPointerException on null, so name must be set. Each string must
            // encode to at most 65535 bytes.
            out.writeUTF(name);
            writeOptional(out, description);
            // Each optional part is written as a boolean flag, followed by the data only if it is
            // present.
            out.writeBoolean(coordinates != null);
            if (coordinates != null) {
                out.writeDouble(coordinates.getLatitude());
                out.writeDouble(coordinates.getLongitude());
                out.writeFloat(coordinates.getAltitude());
                out.writeFloat(coordinates.getHorizontalAccuracy());
                out.writeFloat(coordinates.getVerticalAccuracy());
            }
            out.writeBoolean(addressInfo != null);
            if (addressInfo != null) {
                // All 17 address fields are written in id order, each with its own flag, so no
                // count is needed.
                for (int field = 1; field <= AddressInfo.FIELDS; field++) {
                    writeOptional(out, addressInfo.getField(field));
                }
            }
            // No category may be null, since writeUTF throws on null.
            out.writeInt(categories.length);
            for (int i = 0; i < categories.length; i++) {
                out.writeUTF(categories[i]);
            }
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Over this in-memory stream, only a string longer than 65535 encoded bytes can fail,
            // and that is reported as IllegalStateException.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Writes a flag, then the string only if it is not null.
     */
    private static void writeOptional(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public void setQualifiedCoordinates(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public AddressInfo getAddressInfo() {
        return addressInfo;
    }

    public void setAddressInfo(AddressInfo addressInfo) {
        this.addressInfo = addressInfo;
    }

    public String[] getCategories() {
        // A copy, so callers cannot change the stored array.
        return categories.clone();
    }

    public void setCategories(String[] categories) {
        // Stores a copy. A null array throws NullPointerException.
        this.categories = categories.clone();
    }

    /** Takes the landmark out of the category. */
    public void removeCategory(String category) {
        // Only the first matching entry is removed. A name that is not present leaves the
        // categories unchanged.
        List list = new ArrayList(Arrays.asList(categories));
        list.remove(category);
        categories = (String[]) list.toArray(new String[list.size()]);
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }
}
