/*
 * ShowcaseView calls these after its insertion and after its button removes it.
 */
package com.calvidex.showcaseview;

public interface OnShowcaseEventListener {

    void onShowcaseViewHide(ShowcaseView showcaseView);
    void onShowcaseViewShow(ShowcaseView showcaseView);

}
