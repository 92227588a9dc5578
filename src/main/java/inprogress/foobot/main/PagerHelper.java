/*
 * Bundles a title, a value string, an optional MeasureType and a list of integer pages, all read
 * back through getters.
 */
package inprogress.foobot.main;

import inprogress.foobot.model.MeasureType;

import java.util.ArrayList;
import java.util.List;

public class PagerHelper {

  String      title;
  String      value;
  MeasureType measureType;
  /**
   * Replaced by both constructors.
   */
  List<Integer> pages = new ArrayList<>();


  // CONSTRUCTOR(S)

  public PagerHelper(String title, String value, MeasureType measureType, List<Integer> pages) {
    this.title = title;
    this.value = value;
    this.measureType = measureType;
    // The caller's list is stored as is, so later changes to it show here; the other constructor
    // copies the list and leaves measureType null.
    this.pages = pages;
  }

  public PagerHelper(String title, String value, List<Integer> pages) {
    this.title = title;
    this.value = value;
    this.pages = new ArrayList<>(pages);
  }


  // GETTERS

  public String getTitle() {
    return title;
  }

  public MeasureType getMeasureType() {
    return measureType;
  }

  public String getValue() {
    return value;
  }

  public List<Integer> getPages() {
    return pages;
  }

}
