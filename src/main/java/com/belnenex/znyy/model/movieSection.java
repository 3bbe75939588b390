/*
 * Pairs a movie with a name and an int sectionid. It has no no-argument constructor and no Jackson
 * annotation, so it is built in code through its constructor.
 */
package com.belnenex.znyy.model;

public class movieSection {
	private String name;
	private int sectionid;
	private movie movie;

	public movieSection(String name, int sectionid, movie movie) {
		super();
		this.name = name;
		this.sectionid = sectionid;
		this.movie = movie;
	}

	public movie getMovie() {
		return movie;
	}

	public String getName() {
		return name;
	}

	public int getSectionid() {
		return sectionid;
	}

	public void setMovie(movie movie) {
		this.movie = movie;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSectionid(int sectionid) {
		this.sectionid = sectionid;
	}
}
