/*
 * Holds browsing filter settings and turns them to and from a colon-separated string of eight
 * integers: radius, ageLow, ageHigh, ethnicity, bodyType, education, minHeight, maxHeight. Unset
 * values are written as -1 for the range fields and 0 for the three option fields, and the has
 * methods treat those same values as unset. The option fields are bit fields in which option value
 * 10 * n sets bit n - 1. isDefault compares only the fields that are set against a second
 * instance.
 */
package com.sylevia.firstbase.models;

import com.sylevia.firstbase.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

public class BrowsingFilterParams {
	private Integer radius, ageLow, ageHigh, minHeight, maxHeight, bodyType,
			ethnicity, education;

	/**
	 * With nothing set this gives -1:-1:-1:0:0:0:-1:-1, and decode reads the tokens back in the
	 * same order.
	 */
	public String encode() {
		StringBuilder sb = new StringBuilder();
		sb.append(radius != null ? radius : -1)
				.append(":")
				.append(ageLow != null ? ageLow : -1)
				.append(":")
				.append(ageHigh != null ? ageHigh : -1)
				.append(":")
				.append(ethnicity != null ? ethnicity : 0)
				.append(":")
				.append(bodyType != null ? bodyType : 0)
				.append(":")
				.append(education != null ? education : 0)
				.append(":").append(minHeight != null ? minHeight : -1)
				.append(":").append(maxHeight != null ? maxHeight : -1);

		return sb.toString();
	}


	/**
	 * Any failure, such as a null string, fewer than eight tokens or a token that is not a number,
	 * is caught and gives null rather than a partly filled object. Tokens after the eighth are
	 * ignored, and height tokens of 0 are replaced by the setters.
	 */
	public static BrowsingFilterParams decode(String str) {
		BrowsingFilterParams params = null;
		try {
			String[] tokens = str.split(":");

			params = new BrowsingFilterParams();
			params.setRadius(Integer.valueOf(tokens[0]));
			params.setAgeLow(Integer.valueOf(tokens[1]));
			params.setAgeHigh(Integer.valueOf(tokens[2]));
			params.setEthnicity(Integer.valueOf(tokens[3]));
			params.setBodyType(Integer.valueOf(tokens[4]));
			params.setEducation(Integer.valueOf(tokens[5]));
			params.setMinHeight(Integer.valueOf(tokens[6]));
			params.setMaxHeight(Integer.valueOf(tokens[7]));

		} catch (Exception ex) {
			params = null;
		}
		return params;
	}

	public Integer getAgeHigh() {
		return ageHigh;
	}

	public void setAgeHigh(Integer ageHigh) {
		this.ageHigh = ageHigh;
	}

	public boolean hasAgeHigh() {
		return this.ageHigh != null && this.ageHigh != -1;
	}

	public Integer getAgeLow() {
		return ageLow;
	}

	public void setAgeLow(Integer ageLow) {
		this.ageLow = ageLow;
	}

	public boolean hasAgeLow() {
		return this.ageLow != null && this.ageLow != -1;
	}

	public Integer getBodyType() {
		return bodyType;
	}

	public void setBodyType(Integer bodyType) {
		this.bodyType = bodyType;
	}

	public boolean hasBodyType() {
		return this.bodyType != null && this.bodyType != 0;
	}

	public Integer getEducation() {
		return education;
	}

	public void setEducation(Integer education) {
		this.education = education;
	}

	public boolean hasEducation() {
		return this.education != null && this.education != 0;
	}

	public Integer getEthnicity() {
		return ethnicity;
	}

	public void setEthnicity(Integer ethnicity) {
		this.ethnicity = ethnicity;
	}

	public boolean hasEthnicity() {
		return this.ethnicity != null && this.ethnicity != 0;
	}

	public Integer getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(Integer maxHeight) {
		// A 0 is stored as 260. A null argument cannot be stored, because comparing it with 0
		// unboxes it and throws NullPointerException.
		this.maxHeight = maxHeight == 0 ? 260
				: maxHeight;
	}

	public boolean hasMaxHeight() {
		// Any value below 10, including the -1 written for unset, counts as not set.
		return this.maxHeight != null
				&& this.maxHeight >= 10;
	}

	public Integer getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(Integer minHeight) {
		this.minHeight = minHeight == 0 ? 10
				: minHeight;
	}

	public boolean hasMinHeight() {
		return this.minHeight != null
				&& this.minHeight >= 10;
	}

	public Integer getRadius() {
		return radius;
	}

	public void setRadius(Integer radius) {
		this.radius = radius;
	}

	public boolean hasRadius() {
		return this.radius != null && this.radius != -1;
	}

	@Override
	public String toString() {
		return "radus: " + radius + "; ageLow: " + ageLow + "; ageHigh: "
				+ ageHigh + "; bodyType: (" + convertValueToIntegerList(bodyType != null ? bodyType : 0)
				+ "); education: (" + convertValueToIntegerList(education != null ? education : 0)
				+ "); ethnicity: (" + convertValueToIntegerList(ethnicity != null ? ethnicity : 0)
				+ "); minHeight: " + minHeight + "; maxHeight: " + maxHeight;
	}

	/**
	 * Returns the stored bit field for the three option types, which may be null. Any other type
	 * gives 0, the value the has methods treat as unset.
	 */
	public Integer getCheckboxValue(ProfileDetailModel.ProfileOptionTypes type) {
		Integer v;
		switch (type) {
		case BODYTYPES:
			v = this.getBodyType();
			break;
		case EDUCATION:
			v = this.getEducation();
			break;
		case ETHNICITY:
			v = this.getEthnicity();
			break;
		default:
			v = 0;
			break;
		}
		return v;
	}

	/**
	 * values are multiples of 10; value 10 * n maps to bit n - 1
	 */
	public static boolean prefBitFieldIncludesValue(int prefBitField, String value) {
		return prefBitFieldIncludesValue(prefBitField, Integer.valueOf(value));
	}

	public static boolean prefBitFieldIncludesValue(int prefBitField, int value) {
		return (convertValueToBitMask(value) & prefBitField) != 0;
	}

	public static int convertValueToBitMask(int value) {
		// Values under 10 give no bit, and 30 gives 1 << 2 = 4. Integer division means 15 gives
		// bit 0, the same as 10.
		return value < 10 ? 0 : 1 << ((value / 10) - 1);
	}

	/**
	 * Walks the bits from the lowest up, so 5 (bits 0 and 2) gives [10, 30]. A zero or negative
	 * value gives an empty list, since the loop needs value > 0.
	 */
	public static List<Integer> convertValueToIntegerList(int value) {
		List<Integer> out = new ArrayList<Integer>();
		int bitValue = 10;
		while (value > 0) {
			if ((value & 1) != 0) {
				out.add(bitValue);
			}
			value = value >>> 1;
			bitValue += 10;
		}
		return out;
	}

	/**
	 * combines the bit masks of all given values
	 */
	public static int convertValuesToBitField(List<String> values) {
		int acc = 0;
		for (String v : values) {
			// An empty list gives 0, and an entry that is not a number makes Integer.valueOf throw
			// NumberFormatException.
			acc |= convertValueToBitMask(Integer.valueOf(v));
		}
		return acc;
	}

	/**
	 * true when every set filter value matches the given default settings
	 */
	public boolean isDefault(BrowsingFilterParams settings) {
		boolean matches;
		// A null settings object, or a null field in settings where this instance's field is set,
		// throws inside the try and makes the result false.
		try {
			MyLogger.info("browsing filter = " + this.encode());
			MyLogger.info("browsing defaults = " + settings.encode());
			// Every check runs without stopping early, so each mismatch is logged before the
			// method returns.
			matches = true;
			if (this.hasRadius()
					&& this.getRadius().intValue() != settings.getRadius().intValue()) {
				MyLogger.info("browsing radius does not match: "
						+ this.getRadius() + " and " + settings.getRadius());
				matches = false;
			}
			if (this.hasAgeHigh()
					&& this.getAgeHigh().intValue() != settings.getAgeHigh().intValue()) {
				MyLogger.info("browsing ageHigh does not match: "
						+ this.getAgeHigh() + " and " + settings.getAgeHigh());
				matches = false;
			}
			if (this.hasAgeLow()
					&& this.getAgeLow().intValue() != settings.getAgeLow().intValue()) {
				MyLogger.info("browsing ageLow does not match: "
						+ this.getAgeLow() + " and " + settings.getAgeLow());
				matches = false;
			}
			if (this.hasMaxHeight()
					&& this.getMaxHeight().intValue() != settings.getMaxHeight().intValue()) {
				MyLogger.info("browsing maxHeight does not match: "
						+ this.getMaxHeight() + " and " + settings.getMaxHeight());
				matches = false;
			}
			if (this.hasMinHeight()
					&& this.getMinHeight().intValue() != settings.getMinHeight().intValue()) {
				MyLogger.info("browsing minHeight does not match: "
						+ this.getMinHeight() + " and " + settings.getMinHeight());
				matches = false;
			}
			if (this.hasEthnicity()
					&& this.getEthnicity().intValue() != settings.getEthnicity().intValue()) {
				MyLogger.info("browsing ethnicitiy does not match: "
						+ this.getEthnicity() + " and " + settings.getEthnicity());
				matches = false;
			}
			if (this.hasEducation()
					&& this.getEducation().intValue() != settings.getEducation().intValue()) {
				MyLogger.info("browsing education does not match: "
						+ this.getEducation() + " and " + settings.getEducation());
				matches = false;
			}
			if (this.hasBodyType()
					&& this.getBodyType().intValue() != settings.getBodyType().intValue()) {
				MyLogger.info("browsing bodytype does not match: "
						+ this.getBodyType() + " and " + settings.getBodyType());
				matches = false;
			}
		} catch (Exception ex) {
			matches = false;
		}
		return matches;
	}
	
	/**
	 * Equals the 0 that encode writes for an unset option field, which hasBodyType, hasEducation
	 * and hasEthnicity treat as unset.
	 */
	public static final int ALL_CHOSEN = 0;
}
