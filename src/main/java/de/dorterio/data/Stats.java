/*
 * Holds the Statistic entries of one run with its date string and derives summaries from them:
 * slowest and fastest answer with their times, the entry with the longest answer order, an average
 * time, and counts of right answers, wrong answers and give-ups. Each query walks the whole list
 * again, so nothing is cached.
 */
package de.dorterio.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Stats implements Serializable {
	private static final long serialVersionUID = -5281325495905454993L;
	
	//Stores all statistics
	private ArrayList<Statistic> s = new ArrayList<Statistic>();
	
	//Stores date of run
	private String date;
	
	/**
	 * Constructor that takes a bunch of Statistics
	 * @param s Statistic to put in our stats
	 */
	public Stats(String date, Statistic... s) {
		this.date = date;
		for(Statistic stat: s) {
			this.s.add(stat);
		}
	}
	
	/**
	 * Constructor that takes a list of Statistics
	 * @param s List of statistics to put in this stats
	 */
	public Stats(List<Statistic> s, String date) {
		this.date = date;
		// addAll copies the references into this object's own list, so later changes to the given
		// list do not show here.
		this.s.addAll(s);
	}
	
	public String getslowestAnswer() {
		long highestTime = 0;
		String highestAnswerTimeAnswer = null;
		
		for(Statistic stat: s) {
			// Only a strictly greater time replaces the current one, so ties keep the earlier
			// entry; with no entries, or all times zero, the result is null.
			if(stat.getRightAnswerTime()>highestTime) {
				highestTime=stat.getRightAnswerTime();
				highestAnswerTimeAnswer = stat.getRightAnswer();
			}
		}
		
		return highestAnswerTimeAnswer;
	}
	
	public void setDate(String date) {
		this.date = new String(date);
	}
	
	public String getDate() {
		return new String(this.date);
	}
	
	public long getslowestAnswerTime() {
		long highestTime = 0;
		
		for(Statistic stat: s) {
			if(stat.getRightAnswerTime()>highestTime) {
				highestTime=stat.getRightAnswerTime();
			}
		}
		
		return highestTime;
	}
	
	public String getfastestAnswer() {
		long lowestTime = Long.MAX_VALUE;
		String lowestAnswerTimeAnswer = null;
		
		for(Statistic stat: s) {
			// Given-up entries are skipped, so if every entry gave up the answer is null and the
			// time stays Long.MAX_VALUE.
			if((stat.getRightAnswerTime()<lowestTime)&!stat.gaveUp()) {
				lowestTime=stat.getRightAnswerTime();
				lowestAnswerTimeAnswer = stat.getRightAnswer();
			}
		}
		
		return lowestAnswerTimeAnswer;
	}
	
	public long getfastestAnswerTime() {
		long lowestTime = Long.MAX_VALUE;
		
		for(Statistic stat: s) {
			if((stat.getRightAnswerTime()<lowestTime)&!stat.gaveUp()) {
				lowestTime=stat.getRightAnswerTime();
			}
		}
		
		return lowestTime;
	}
	
	public String getHighestNumberofAnswers() {
		String fail = null;
		int numberofFails = 0;
		
		for(Statistic stat: s) {
			// Here >= lets later entries win ties, and an entry with one answer scores 0 and still
			// qualifies, so only an empty list gives null.
			if((stat.getAnswerOrder().length-1)>=numberofFails) {
				fail = stat.getRightAnswer();
				numberofFails = stat.getAnswerOrder().length-1;
			}
		}
		
		return fail;
	}
	
	public int getHighestNumberofFails() {
		int numberofFails = 0;
		
		for(Statistic stat: s) {
			if((stat.getAnswerOrder().length-1)>=numberofFails) {
				numberofFails = stat.getAnswerOrder().length-1;
			}
		}
		
		return numberofFails;
	}
	
	public double getAverageAnswerTime() {
		double average = 0.0;
		double numberOfAnswers = 0.0;
		
		for(Statistic stat: s) {
			// Each time is divided by 1000 in long arithmetic before adding, so 1999 ms counts as
			// 1; an empty list gives 0.0/0.0, which is NaN.
			average += (stat.getRightAnswerTime()/1000);
			numberOfAnswers++;
		}
		
		return average/numberOfAnswers;
	}
	
	public Statistic[] getStatistics() {
		return s.toArray(new Statistic[0]);
	}
	
	public int getNumberofWrongAnswers() {
		int wrongAnswers = 0;
		
		for(Statistic stat: s) {
			// More than one recorded time counts as wrong and exactly one as right; give-ups are
			// left out of both counts.
			if((stat.getTimesinOrder().length>1)&!stat.gaveUp()) {
				wrongAnswers++;
			}
		}
		
		return wrongAnswers;
	}
	
	public int getNumberofRightAnswers() {
		int rightAnswers = 0;
		
		for(Statistic stat: s) {
			if((stat.getTimesinOrder().length==1)&!stat.gaveUp()) {
				rightAnswers++;
			}
		}
		
		return rightAnswers;
	}
	
	public int getNumberofGiveUps() {
		int give_ups = 0;
		
		for(Statistic stat: s) {
			if(stat.gaveUp()) {
				give_ups++;
			}
		}
		
		return give_ups;
	}
}
