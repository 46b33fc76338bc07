package dorlaren.android.apptrack;

public final class R {

	private R() {
		super();
	}

	public static final class string {
		public static final int app_name=2131492904;

		private string() {
			super();
		}
	}

}
