package dorlaren.megabus.mobile.domain.remote;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A location of a client company, as the server lists them for one company and application.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientLocation implements Parcelable {
	private Long objectid;
	private String name;

	public static final Parcelable.Creator<ClientLocation> CREATOR = new Parcelable.Creator<ClientLocation>() {
		public ClientLocation createFromParcel(Parcel in) {
			return new ClientLocation(in);
		}

		public ClientLocation[] newArray(int size) {
			return new ClientLocation[size];
		}
	};

	public ClientLocation() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public ClientLocation(Parcel in) {
		objectid = (Long) in.readValue(Long.class.getClassLoader());
		name = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(objectid);
		out.writeString(name);
	}

	public Long getObjectid() {
		return objectid;
	}

	public void setObjectid(Long objectid) {
		this.objectid = objectid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
