package com.dalmefen.plantviewer;

public final class R {

	public final static class bool {
		public final static int portrait_only = 0x7f010000;
	}
	
	public final static class drawable {
	    public final static int icon = 0x7f020000;
	    public final static int screen = 0x7f020001;
	}
	
	public final static class string {
	    public final static int app_name = 0x7f030000;
	}
	
	public final static class xml {
	    public final static int config = 0x7f040000;
	}
}
