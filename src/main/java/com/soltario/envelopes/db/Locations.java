/*
 * Wraps the locations table and supplies the distance ordering that the receiver search and the
 * frequents query share.
 */
package com.soltario.envelopes.db;

import android.database.DatabaseUtils;
import android.location.Location;

import java.util.ArrayList;

public class Locations extends AbstractObject {

	public Locations(EnvelopesDbAdapter envelopesDbAdapter) {
		super(envelopesDbAdapter);
	}

	@Override
	public final boolean hasRows() {
		return DatabaseUtils.queryNumEntries(db, "locations") > 0;
	}

	@Override
	public final int deleteAll() {
		return db.delete("locations", null, null);
	}

	/**
	 * Appends a squared distance in degrees ending in a comma, so the caller must write ORDER BY
	 * before it and a tie-break column after it. A null latitude counts as 90 and a null longitude
	 * as 0. For a location at 40, -75, a row at 41, -74 scores 2, while a row with no coordinates
	 * scores 8125. A null location adds nothing.
	 */
	public static void appendDistanceClause(Location location, StringBuilder query, ArrayList<String> myReplacements) {
		if (location != null) {
			query.append("(")
			.append("(IFNULL(latitude, 90) - ?)")
			.append(" * ")
			.append("(IFNULL(latitude, 90) - ?)")
			.append(")")
			.append("+")
			.append("(")
			.append("(IFNULL(longitude, 0) - ?)")
			.append(" * ")
			.append("(IFNULL(longitude, 0) - ?)")
			.append(")")
			.append(", ");

			myReplacements.add(Double.toString(location.getLatitude()));
			myReplacements.add(Double.toString(location.getLatitude()));
			myReplacements.add(Double.toString(location.getLongitude()));
			myReplacements.add(Double.toString(location.getLongitude()));
		}
	}
}
