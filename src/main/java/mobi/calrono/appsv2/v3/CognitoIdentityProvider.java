package mobi.calrono.appsv2.v3;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

/**
 * Developer identity provider that uses the identity id and token passed in, rather than obtaining
 * new ones.
 */
public class CognitoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
    String identityId = "";
    String token = null;

    public CognitoIdentityProvider(String accountId, String identityPoolId, Regions region, String identityId, String token) {
        super(accountId, identityPoolId, region);

        this.identityId = identityId;
        this.token = token;
    }

    /**
     * The SDK's developer-authenticated provider must name itself; the token handed in is already
     * a Cognito OpenID token, which the credentials provider sends under Cognito's own login key.
     */
    @Override
    public String getProviderName() {
        return "cognito-identity.amazonaws.com";
    }

    @Override
    public String getIdentityId() {
        return identityId;
    }

    @Override
    public String refresh() {
        // The token is cleared first. If either value is missing, refresh returns "" and makes no
        // update.
        setToken(null);

        if(identityId == null || token == null)
            return "";

        update(identityId, token);

        // Call the update method with updated identityId and token to make sure these
        // are ready to be used from Cognito Service.

        return token;
    }
}
