/*
 * Tests the question editor bean taken from the started host. Before each test, the store holds
 * the questions "7" and "intro". The tests then check how new questions are numbered and where
 * they are placed, what a copy carries over, adding a question to a category, lookup by id, and
 * how deleting a question affects the current question.
 */
package org.cytazo.testbench.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.cytazo.HostTestCase;
import org.cytazo.testbench.Category;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.TestBench;
import org.junit.Before;
import org.junit.Test;

public class QuestionEditorTest extends HostTestCase
{
	protected QuestionEditor fieldEditor;

	@Before
	public void setUp() throws Exception
	{
		start();
		fieldEditor = (QuestionEditor) bean("questionEditor");
		// The only numeric id here is 7 and "intro" is not a number, so the tests expect the next
		// new question to be numbered 8.
		fieldEditor.saveQuestions(List.of(question("7", "Seven"), question("intro", "Intro")));
	}

	/**
	 * Builds a question with only an id and a name and does not save it; callers save it or hand
	 * it to the editor themselves.
	 */
	protected Question question(String inId, String inName)
	{
		Question question = new Question();
		question.setId(inId);
		question.setName(inName);
		return question;
	}

	@Test
	public void newQuestionsAreNumberedAfterTheHighestAndJoinNewQuestionsWhenItExists() throws Exception
	{
		Question first = fieldEditor.createQuestionWithDefaults();
		// 8 is one above 7. The template case below expects 8 again, so creating a question must
		// not save it or use up its number.
		assertEquals("8", first.getId());
		// No category with id "newQuestions" exists yet, so a new question starts in no category.
		assertTrue(first.getCategories().isEmpty());

		Category category = new Category();
		category.setId("newQuestions");
		((TestBench) bean("testBench")).getCategoryArchive().saveData(category);
		// Once a category with id "newQuestions" is in the archive, each new question is expected
		// to join it.
		assertEquals(List.of(category), fieldEditor.createQuestionWithDefaults().getCategories());

		// The template's id 3 and the second argument do not decide the number: it is still 8, one
		// above the stored questions, while the name comes from the template.
		Question fromTemplate = fieldEditor.createQuestionWithDefaults(question("3", "Template"), "ignored");
		assertEquals("8", fromTemplate.getId());
		assertEquals("Template", fromTemplate.getName());
	}

	@Test
	public void copyCarriesIdCatalogNameKeywordsAndSourcePath() throws Exception
	{
		Question original = question("7", "Seven");
		original.setCatalogId("lms/catalog");
		original.getKeywords().add("safety");
		Question copy = fieldEditor.copyQuestion(original, "9", "questions/9.xml");
		assertEquals("9", copy.getId());
		assertEquals("lms/catalog", copy.getCatalogId());
		assertEquals("Seven", copy.getName());
		assertEquals(List.of("safety"), copy.getKeywords());
		assertEquals("questions/9.xml", copy.getSourcePath());
		// A null original gives null and no exception, even with the two-argument form.
		assertNull(fieldEditor.copyQuestion(null, "10"));
	}

	@Test
	public void addToCategory() throws Exception
	{
		Question question = question("5", "Five");
		Category category = new Category();
		fieldEditor.addToCategory(question, category);
		assertEquals(List.of(category), question.getCategories());
	}

	@Test
	public void savedQuestionsAreFoundByIdAndUnknownIdsGiveNull() throws Exception
	{
		Question question = question("11", "Eleven");
		fieldEditor.saveQuestion(question);
		// Lookup must return the very instance that was saved, not a copy.
		assertSame(question, fieldEditor.getQuestion("11"));
		assertEquals("Intro", fieldEditor.getQuestion("intro").getName());
		assertNull(fieldEditor.getQuestion("404"));
	}

	@Test
	public void deleteClearsTheCurrentQuestionOnlyWhenItHasTheSameId() throws Exception
	{
		// This is a separate instance with id "intro", not the stored one, so the checks below can
		// only match the current question by id.
		fieldEditor.setCurrentQuestion(question("intro", "Intro"));
		fieldEditor.deleteQuestion(question("7", "Seven"));
		assertNull(fieldEditor.getQuestion("7"));
		// Deleting "7" leaves the current question alone because the ids differ.
		assertEquals("intro", fieldEditor.getCurrentQuestion().getId());

		fieldEditor.deleteQuestion(fieldEditor.getQuestion("intro"));
		assertNull(fieldEditor.getQuestion("intro"));
		// The current question is cleared here although it is a different instance from the one
		// deleted, because it has the same id.
		assertNull(fieldEditor.getCurrentQuestion());
	}
}
