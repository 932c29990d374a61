package com.velrivik.tsmart.ble.entity;

import java.util.UUID;

/**
 * Advertising fields as NumberUtil.parseData reads them (the last UUID listed wins).
 */
public class ParsedAd {
    public byte flags;
    public UUID uuids;
    public String localName;
    public short manufacturer;
}
