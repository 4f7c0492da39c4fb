/*
 * Creates, copies, stores and deletes Question objects for editing, and keeps one current question
 * as shared state. Lookups, saves and deletes go through the TestBench set on the editor, which
 * must be set before any method that reaches it. New questions take their ids from the question
 * archive's counter. Saving a single question goes through the list save, so both routes reach the
 * same TestBench call.
 */
package org.cytazo.testbench.edit;

import java.util.ArrayList;
import java.util.List;

import org.cytazo.testbench.Category;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.TestBench;
import org.openedit.page.manage.PageManager;

/**
 * 
 * Helps create and edit question data.
 */

public class QuestionEditor
{
	protected TestBench fieldTestBench;
	/**
	 * Question chosen for editing; deleteQuestion clears it when that question is removed.
	 */
	protected Question fieldCurrentQuestion;
	protected PageManager fieldPageManager;

	public Question createQuestion()
	{
		return new Question();
	}

	public void addToCategory(Question inQuestion, Category inCategory) throws Exception
	{
		inQuestion.addCategory(inCategory);
	}

	public void deleteQuestion(Question inQuestion) throws Exception
	{
		getTestBench().getQuestionSearcher().delete(inQuestion, null);
		// Ids are compared rather than object identity, so a separately loaded copy of the current
		// question also clears it. The null check lets deletion proceed when no question is
		// current.
		if (getCurrentQuestion() != null && inQuestion.getId().equals(getCurrentQuestion().getId()))
		{
			setCurrentQuestion(null);
		}
	}

	public Question getQuestion(String inQuestionId) throws Exception
	{
		return getTestBench().getQuestion(inQuestionId);
	}

	public void saveQuestion(Question inQuestion) throws Exception
	{
		// Wraps the single question in a one-element list so that saving has one path through
		// saveQuestions.
		List list = new ArrayList();
		list.add(inQuestion);
		saveQuestions(list);
	}

	public void saveQuestions(List inQuestions) throws Exception
	{
		getTestBench().saveQuestions(inQuestions);
	}

	public Question getCurrentQuestion()
	{
		return fieldCurrentQuestion;
	}

	public void setCurrentQuestion(Question inCurrentQuestion)
	{
		fieldCurrentQuestion = inCurrentQuestion;
	}
	
	public Question createQuestionWithDefaults() throws Exception {
		Question newQuestion = createQuestion();
		// The id comes from the question archive's counter, not from the caller.
		String id = getTestBench().getQuestionArchive().nextQuestionNumber();
		newQuestion.setId(id);
		// The question is placed in the newQuestions category only when the category archive has
		// one; otherwise it is returned with no category.
		Category cat =getTestBench().getCategoryArchive().getCategory("newQuestions");
		if (cat!=null){
			newQuestion.addCategory(cat);
		}
		return newQuestion;
	}
	public Question createQuestionWithDefaults(Question inTemplateQuestion,String newId) throws Exception {
		Question newQuestion = createQuestion();
		String id = getTestBench().getQuestionArchive().nextQuestionNumber();
		newQuestion.setId(id);
		// Only the name is copied from the template question.
		newQuestion.setName(inTemplateQuestion.getName());
		return newQuestion;
	}

	public Question copyQuestion(Question inQuestion, String inId)
	{		
		// Stays null for a null source, so callers get null back rather than an empty question.
		Question question = null;
		if (inQuestion != null)
		{
			question = new Question();
			question.setId(inId);
			question.setCatalogId(inQuestion.getCatalogId());
			question.setName(inQuestion.getName());
			// Only the id, catalog id, name, keywords and, in the three-argument form, the source
			// path are carried over; categories are not copied.
			question.getKeywords().addAll(inQuestion.getKeywords());
		}
		return question;
	}
	
	public Question copyQuestion(Question inQuestion, String inId, String inSourcePath)
	{
		Question newQuestion = copyQuestion(inQuestion,inId);
		newQuestion.setSourcePath(inSourcePath);
		return newQuestion;
	}


	public TestBench getTestBench()
	{
		return fieldTestBench;
	}
	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;		
	}		
	
	
	
}
