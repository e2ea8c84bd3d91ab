/*
 * Carries one proposed navigation move and the source page's answer to it. A factory builds each
 * request with ContinueNavigation as its outcome. The page may then cancel the request or attach a
 * Loader task. NavigationController reads the outcome to perform the move, drop it, or hand it to
 * the activity.
 */
package com.welviro.oetouch.ui.navigation;

import com.welviro.oetouch.ui.BasePageFragment;
import com.welviro.sdk.loader.Loader;

public class NavigationRequest {

	public enum NavigationOutcome {
		ContinueNavigation,
		CancelNavigation,
		RunTaskBeforeContinuing
	}
	
	public enum NavigationType {
		PushFromHome,
		PushFromCurrent,
		DismissCurrent,
		DismissToHome
	}
	
	/**
	 * Uses the PushFromHome type but keeps the drawer item instead of a target page, so
	 * handleRequest can build the page from the item later.
	 */
	public static NavigationRequest createPushItem(BasePageFragment sourcePage, NavigationItem item) {
		return new NavigationRequest(sourcePage, NavigationType.PushFromHome, item, null);
	}
	
	public static NavigationRequest createPushFromHome(BasePageFragment sourcePage, BasePageFragment targetPage) {
		return new NavigationRequest(sourcePage, NavigationType.PushFromHome, null, targetPage);
	}
	
	public static NavigationRequest createPushFromCurrent(BasePageFragment sourcePage, BasePageFragment targetPage) {
		return new NavigationRequest(sourcePage, NavigationType.PushFromCurrent, null, targetPage);
	}
	
	public static NavigationRequest createDismissCurrent(BasePageFragment sourcePage) {
		return new NavigationRequest(sourcePage, NavigationType.DismissCurrent, null, null);
	}
	
	public static NavigationRequest createDismissToHome(BasePageFragment sourcePage) {
		return new NavigationRequest(sourcePage, NavigationType.DismissToHome, null, null);
	}
	
	private NavigationType transition;
	private NavigationItem item;
	private BasePageFragment sourcePage;
	private BasePageFragment targetPage;
	private NavigationOutcome state;
	private Loader task;
	private boolean blocking;
	private int messageId;
	private int titleId;
	
	private NavigationRequest(BasePageFragment sourcePage, NavigationType transition, NavigationItem item, BasePageFragment targetPage) {
		this.sourcePage = sourcePage;
		this.transition = transition;
		this.item = item;
		this.targetPage = targetPage;
		// Starts as continue, so a page that leaves the request alone lets the move happen.
		this.state = NavigationOutcome.ContinueNavigation;
		this.task = null;
	}
	
	//
	// State Actions
	//
	
	public void continueNavigation() {
		this.state = NavigationOutcome.ContinueNavigation;
	}
	
	public void proceed() {
		continueNavigation();
	}
	
	public void cancelNavigation() {
		this.state = NavigationOutcome.CancelNavigation;
	}
	
	public void runTask(Loader task, boolean blocking, int messageId) {
		// The title id is stored as -1.
		this.runTaskWithIds(task, blocking, messageId, -1);
	}
	
	/**
	 * Sets the outcome to RunTaskBeforeContinuing. A later continueNavigation or cancelNavigation
	 * changes only the outcome and leaves the task fields in place.
	 */
	public void runTaskWithIds(Loader task, boolean blocking, int messageId, int titleId) {
		this.state = NavigationOutcome.RunTaskBeforeContinuing;
		this.task = task;
		this.blocking = blocking;
		this.messageId = messageId;
		this.titleId = titleId;
	}
	
	//
	// Properties
	//
	
	public NavigationType getTransition() {
		return transition;
	}
	
	public NavigationOutcome getState() {
		return state;
	}
	
	public NavigationItem getItem() {
		return item;
	}
	
	public BasePageFragment getTargetPage() {
		return targetPage;
	}
	
	public Loader getTask() {
		return task;
	}
	
	public boolean isBlocking() {
		return blocking;
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	public int getTitleId() { return titleId; }
}
