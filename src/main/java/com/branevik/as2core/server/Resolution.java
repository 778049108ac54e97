package com.branevik.as2core.server;

/** The station and partner agreement an AS2-To and AS2-From pair stands for. */
public record Resolution(StationConfig station, PartnerConfig partner) {
}
