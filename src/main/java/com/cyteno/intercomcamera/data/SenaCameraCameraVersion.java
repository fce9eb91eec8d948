package com.cyteno.intercomcamera.data;

/**
 * A firmware version such as "1.4" or "1.4.2". In compare and getVersionString the boolean says
 * whether the third number counts.
 */
public class SenaCameraCameraVersion {
	public int[] numbers = new int[3];

	public SenaCameraCameraVersion(String version) {
		String[] parts = (version == null ? "" : version.trim()).split("\\.");
		for (int i = 0; i < numbers.length && i < parts.length; i++) {
			try {
				numbers[i] = Integer.parseInt(parts[i].replaceAll("[^0-9]", ""));
			} catch (NumberFormatException e) {
				numbers[i] = 0;
			}
		}
	}

	public int compare(SenaCameraCameraVersion other, boolean withThird) {
		int count = withThird ? 3 : 2;
		for (int i = 0; i < count; i++) {
			if (numbers[i] != other.numbers[i]) return numbers[i] - other.numbers[i];
		}
		return 0;
	}

	public String getVersionString(boolean withThird) {
		return numbers[0] + "." + numbers[1] + (withThird ? "." + numbers[2] : "");
	}
}
