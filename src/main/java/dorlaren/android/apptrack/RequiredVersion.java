/*
 * A mutable holder of five strings set through its setters, with no logic of its own. Every field
 * stays null until its setter is called, so callers must check each getter's result.
 */
package dorlaren.android.apptrack;

/**
 * The version of an app that its maker requires, as the app-track server reports it.
 */
public class RequiredVersion {
	private String bundleIdentifier;
	/**
	 * Held as text. This class neither parses this version nor compares it with currentVersion.
	 */
	private String requiredVersion;
	private String platform;
	private String requiredMessage;
	private String currentVersion;

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}

	public String getRequiredVersion() {
		return requiredVersion;
	}

	public void setRequiredVersion(String requiredVersion) {
		this.requiredVersion = requiredVersion;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getRequiredMessage() {
		return requiredMessage;
	}

	public void setRequiredMessage(String requiredMessage) {
		this.requiredMessage = requiredMessage;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
}
