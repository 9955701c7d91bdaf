/*
 * Stand-in for the Motorola phone-book API (com.motorola.phonebook.PhoneBookRecord), with the
 * members PhoneBookLookup uses. The phone book is read from phonebook.txt beside this class: one
 * record a line, "name;number;type", type being the icon of the number's kind (0-6).
 */
package com.motorola.phonebook;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PhoneBookRecord {
	/** Slots of the phone book; those without a record are available. */
	private static final int CAPACITY = 250;
	private static List<String[]> records;

	public String name;
	public String telNo;
	public int type;

	private static List<String[]> records() {
		if (records == null) {
			records = new ArrayList<>();
			try (InputStream in = PhoneBookRecord.class.getResourceAsStream("phonebook.txt")) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String line; (line = reader.readLine()) != null;)
					if (line.indexOf(';') > 0)
						records.add(line.split(";"));
			} catch (Exception e) {
				throw new IllegalStateException("phonebook.txt: " + e);
			}
		}
		return records;
	}

	public static int getNumberRecords(int category) {
		return CAPACITY;
	}

	public static int getAvailableRecords(int category) {
		return CAPACITY - records().size();
	}

	/** Fills name, telNo and type from record index (counted from 1). */
	public void getRecord(int index, int category) {
		String[] r = records().get(index - 1);
		name = r[0];
		telNo = r[1];
		type = Integer.parseInt(r[2].trim());
	}
}
