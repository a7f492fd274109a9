package model;

import java.io.Serializable;
import java.util.List;

/**
 * A doctor's invites and recommendations; an empty list is kept as null.
 */
public class InviteAndRecommendation implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty list is stored as null, so readers must treat null as "no invites".
	 */
	private List<Invite> inviteList;
	private List<Recommendation> recommendationList;

	public List<Invite> getInviteList() {
		return inviteList;
	}

	public void setInviteList(List<Invite> inviteList) {
		this.inviteList = inviteList;
	}

	public void setRecommendationList(List<Recommendation> recommendationList) {
		this.recommendationList = recommendationList;
	}
}
