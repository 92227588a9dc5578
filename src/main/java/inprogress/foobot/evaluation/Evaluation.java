/*
 * Holds the questions visited in one evaluation run as a replaceable singleton, and scores them by
 * summing the weights of every chosen answer.
 */
package inprogress.foobot.evaluation;

import inprogress.foobot.evaluation.question.model.Answer;
import inprogress.foobot.evaluation.question.model.Question;

import java.util.ArrayList;

public class Evaluation
{
	private static Evaluation instance = new Evaluation();
	private ArrayList<Question> questionList;
	
	private Evaluation()
	{
		questionList = new ArrayList<Question>();
	}
	
	public static Evaluation getInstance()
	{
		return instance;
	}
	
	public float getScore()
	{
		float result = 0;
		
		for(Question q : questionList)
		{
			for(Answer a : q.getChosenAnswers())
				result += a.getWeight();
		}
		
		return result;
	}
	
	/**
	 * Swaps in a fresh instance; a reference taken earlier from getInstance still points at the
	 * old list.
	 */
	public static void restart()
	{
		instance = new Evaluation();
	}
	
	public void addQuestionIfNotPresent(Question q)
	{
		if(!questionList.contains(q))
			questionList.add(q);
	}

	public ArrayList<Question> getQuestionList()
	{
		return questionList;
	}
	
}
