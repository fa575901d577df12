package ru.dordevia.lifetools.data;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * Base for data built from JSON; subclasses read the fields themselves.
 */
public abstract class AbstractJsonData extends AbstractData{

  public AbstractJsonData() {}

  public AbstractJsonData(Parcel pc) {
    super(pc);
  }

  // The json is not read here
  public AbstractJsonData(JSONObject json){
    
  }
}
