/*
 * Mutable holder for one route: its start, end, intermediate and alternative places, plus a
 * RouteResult. Each part is set separately after the empty constructor, so any of them may still
 * be null.
 */
package eu.valriza.game.northamericamap.map;

public class RouteLinks {
	private Place from;
	private Place to;
	private Place alt;
	private Place via;
	private RouteResult info;
	
	public RouteLinks() {
		super();
	}
	
	
	public Place getFrom() {
		return from;
	}

	public Place getVia() {
		return via;
	}

	public Place getTo() {
		return to;
	}

	public RouteResult getInfo() {
		return info;
	}


	public void setFrom(Place from) {
		this.from = from;
	}


	public void setAlt(Place alt) {
		this.alt = alt;
	}

	public void setVia(Place via) {
		this.via = via;
	}


	public void setTo(Place to) {
		this.to = to;
	}


	public void setInfo(RouteResult info) {
		this.info = info;
	}


	@Override
	public String toString() {
		// Unset endpoints print as "null", so a fresh instance shows "null > null".
		return from + " > " + to;
	}
	
}
