/*
 * Records one quiz round: the correct file, each guess in the order made with its time, the user
 * and whether they gave up. Guesses come in through setAnsweredRight and addWrongAnswer, and the
 * getters hand the data back out.
 */
package de.dorterio.data;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Statistic implements Serializable {

	/**
	 * Fixed serial version; changing it stops earlier serialized instances from being read back.
	 */
	private static final long serialVersionUID = 2170350208619838399L;

	private File rightAnswer = null;
	private long guessedTime = 0;

	private ArrayList<String> guessOrder;
	private Map<String, Long> guessTimes;
	private String user;
	private boolean give_up;

	/**
	 * Dient der Sammlung von Daten für gespeicherte Quizzes
	 * 
	 * @param rightanswer
	 */
	public Statistic(File rightanswer) {
		this.guessOrder = new ArrayList<String>();
		this.guessTimes = new HashMap<String, Long>();
		this.guessOrder = new ArrayList<String>();
		this.user = "client";
		this.give_up = false;
		this.rightAnswer = rightanswer;
	}

	/**
	 * Dient der Sammlung von Daten für gespeicherte Quizzes
	 * 
	 * @param rightanswer
	 * @param user
	 *            der Nutzer
	 */
	public Statistic(File rightanswer, String user) {
		this.guessOrder = new ArrayList<String>();
		this.guessTimes = new HashMap<String, Long>();
		this.guessOrder = new ArrayList<String>();
		// Starts as "client" like the one-argument constructor, then the given user replaces it.
		this.user = "client";
		this.give_up = false;
		this.rightAnswer = rightanswer;
		this.user = user;
	}


	public void setAnsweredRight(long timeForGuess) {
		this.guessedTime = timeForGuess;
		// The right answer is keyed by MP3db's text for the file, while wrong answers use their
		// own name with ".wav" removed and trimmed.
		this.guessOrder.add(MP3db.getMP3Text(this.rightAnswer));
		this.guessTimes
				.put(MP3db.getMP3Text(this.rightAnswer), timeForGuess);
	}

	public void addWrongAnswer(String guess, long timeForGuess) {
		this.guessOrder.add(guess.replace(".wav", "").trim());
		// Keyed by guess text, so a repeated guess appears twice in guessOrder but keeps only its
		// later time.
		this.guessTimes.put(guess.replace(".wav", "").trim(), timeForGuess);
	}

	public String getRightAnswer() {
		// E.g. a file named song.wav gives "song".
		return this.rightAnswer.getName().replace(".wav", "");
	}

	public long getRightAnswerTime() {
		return this.guessedTime;
	}

	public String[] getAnswerOrder() {
		return this.guessOrder.toArray(new String[0]);
	}

	public Long[] getTimesinOrder() {
		return this.guessTimes.values().toArray(new Long[0]);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user.toString();
	}

	/**
	 * @param giveup
	 *            true-> User hat aufgegeben
	 */
	public void setGiveUp(boolean giveup) {
		this.give_up = giveup;
	}

	/**
	 * @return User hat aufgegeben
	 */
	public boolean gaveUp() {
		return (this.give_up) ? true : false;
	}
}
