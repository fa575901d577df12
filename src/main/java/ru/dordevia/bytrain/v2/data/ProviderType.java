/*
 * Enumerates the railway providers, each with a display description and a site.
 */
package ru.dordevia.bytrain.v2.data;

import java.util.ArrayList;
import java.util.List;

public enum ProviderType {
	BELARUS("Белорусские железные дороги", "rw.by"),
	RUSSIA("Российские железные дороги", "rzd.ru");
	
	private String description;
	private String site;
	
	private ProviderType(String description, String site){
		this.description = description;
		this.site = site;
	}
	
	public String getDescription() {
		return description;
	}

	public String getSite() {
		return site;
	}

	/**
	 * Descriptions come in declaration order, so a list position maps back to its constant through
	 * getType(int) and matches getIndexOf.
	 */
	public static List<String> getDescriptions(){
		List<String> res = new ArrayList<String>();
		for(ProviderType type: ProviderType.values())
			res.add(type.getDescription());
		return res;
	}
	
	/**
	 * A position outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
	 */
	public static ProviderType getType(int position){
		return ProviderType.values()[position];
	}
	
	// Returns null for an unknown name
	public static ProviderType getType(String name){
		ProviderType res = null;
		try {
			res = ProviderType.valueOf(name);
		} catch (Exception e) {
		}
		return res;
	}

    public static int getIndexOf(String name){
        if (name == null || name.isEmpty())
            return -1;

        ProviderType[] list = ProviderType.values();
        // Null or empty names have already returned -1 above; a non-empty name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        ProviderType type = ProviderType.valueOf(name);

        for(int i=0; i<list.length;i++)
            if (list[i].equals(type))
                return i;

        return -1;
    }
}
