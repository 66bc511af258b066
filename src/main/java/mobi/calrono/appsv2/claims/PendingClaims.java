package mobi.calrono.appsv2.claims;

/**
 * The claims whose approval or rejection is still on its way to the server: the "Approving" and
 * "Rejecting" texts that WorkflowActivity.buildApprovalRequest shows on the manager's list
 * (ClaimsAdapter's status overrides). The form drops an entry once the server has answered.
 */
public class PendingClaims {

    public static void remove(String claimId) {
        ClaimsAdapter.removeStatusOverride(claimId);
    }
}
