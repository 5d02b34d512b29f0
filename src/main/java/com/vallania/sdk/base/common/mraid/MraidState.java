package com.vallania.sdk.base.common.mraid;

/**
 * 
 *         <p/>
 */
public abstract class MraidState {


  /**
   * Returns MRAID state's name represented by the status
   * @param state State's status
   * @return state's name
   */
  public  static String getStateName(int state) {
    // Codes 1 to 5 have names. Anything else, including 0, gives the string "null", not a null
    // reference.
    String stateName;
    switch (state) {
      case 1:
        stateName = "Loading";
        break;
      case 2:
        stateName = "Default";
        break;
      case 3:
        stateName = "Expanded";
        break;
      case 4:
        stateName = "Resized";
        break;
      case 5:
        stateName = "Hidden";
        break;
      default:
        stateName = "null";
        break;
    }
    return stateName;
  }

  public static String nameOf(int state) {
    return getStateName(state);
  }
}
