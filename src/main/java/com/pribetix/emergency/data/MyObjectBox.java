package com.pribetix.emergency.data;

import io.objectbox.b_2;
import io.objectbox.f_2;

/**
 * Contains current schema (entity meta data).
 */
@SuppressWarnings("all")
public class MyObjectBox {

    /**
     * Builds the serialized schema handed to the store builder. Each entity and property carries a
     * small integer id plus a long uid; the pairs must stay stable once data exists, because the
     * stored schema is matched against them.
     */
    private static byte[] getModel() {
        f_2 modelBuilder = new f_2();
        // These calls record the last entity, index and relation id/uid pairs in use. They equal
        // the last entity registered (ChatMessage is 9 with the same uid), so a new entity should
        // take a higher id.
        modelBuilder.a(9, 6870666130225835172L);
        modelBuilder.b(1, 8136806982117700664L);
        modelBuilder.c(2, 7123070087580823429L);
        // Entities are added here in the order the builders run. Each build method must close its
        // entity with b() before the next modelBuilder.a(name) call starts another.
        buildEntityEquipment(modelBuilder);
        buildEntityUser(modelBuilder);
        buildEntityAccount(modelBuilder);
        buildEntityConversation(modelBuilder);
        buildEntityLocation(modelBuilder);
        buildEntityChatMessage(modelBuilder);
        buildEntityFriendRelation(modelBuilder);
        buildEntityBroadcast(modelBuilder);
        return modelBuilder.a();
    }

    /**
     * Every build method follows one pattern. It opens the entity, sets its own id/uid, then sets
     * the last property id/uid. It then adds properties and closes the entity.
     */
    private static void buildEntityEquipment(f_2 modelBuilder) {
        f_2.a_2 entityBuilder = modelBuilder.a("Equipment");
        entityBuilder.a(2, 1412271944598429749L);
        // The second pair is the highest property id in this entity (address is 3? no, address is
        // 2). The two do not match here, which would be the case if a property id 3 was used
        // before and removed.
        entityBuilder.b(3, 731516425473608005L);
        f_2.b_2 propertyBuilder;
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 8230972869187655128L);
        // Flag value 1 is set only on each entity's "id" property, whose type code is 6, the same
        // code used for the long time fields.
        propertyBuilder.a(1);
        entityBuilder.a("address", 9).a(2, 3455837806809191658L);
        entityBuilder.b();
    }

    private static void buildEntityUser(f_2 modelBuilder) {
        f_2.a_2 entityBuilder = modelBuilder.a("User");
        entityBuilder.a(3, 1766440269643629808L);
        // The last property id is 12 with the uid of onlineTimeMills. Property ids 9 and 10 are
        // not in ascending declaration order (ip is 10 and comes last), so ids reflect when a
        // field was added, not position.
        entityBuilder.b(12, 6616728681582496756L);
        f_2.b_2 propertyBuilder;
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 6030641532538540255L);
        propertyBuilder.a(1);
        entityBuilder.a("userName", 9).a(2, 3106472656714976697L);
        propertyBuilder = entityBuilder.a("headImage", 5);
        propertyBuilder.a(3, 4859360396043947630L);
        // Flag 4 is applied to the int, boolean, long, float and double properties and to none of
        // the String (type 9) ones.
        propertyBuilder.a(4);
        entityBuilder.a("gender", 9).a(4, 4770391288460676349L);
        entityBuilder.a("city", 9).a(5, 6589227615097478436L);
        entityBuilder.a("signature", 9).a(6, 6214257245326549286L);
        entityBuilder.a("sole", 9).a(7, 539295092886515310L);
        propertyBuilder = entityBuilder.a("isOnline", 1);
        propertyBuilder.a(8, 1634470393646510548L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("heartbeatTimeMills", 6);
        propertyBuilder.a(11, 3850955367634567756L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("onlineTimeMills", 6);
        propertyBuilder.a(12, 6616728681582496756L);
        propertyBuilder.a(4);
        entityBuilder.a("ip", 9).a(10, 7308525438420747135L);
        entityBuilder.b();
    }

    private static void buildEntityAccount(f_2 modelBuilder) {
        f_2.a_2 entityBuilder = modelBuilder.a("Account");
        entityBuilder.a(1, 5406359557042388489L);
        // The last property is loginAccount, id 15, with the same uid as the entity's
        // last-property pair.
        entityBuilder.b(15, 8198975206038483922L);
        f_2.b_2 propertyBuilder;
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 289563260984174079L);
        propertyBuilder.a(1);
        entityBuilder.a("userName", 9).a(2, 3611432445311671787L);
        entityBuilder.a("pwd", 9).a(3, 3613194444380872181L);
        entityBuilder.a("question1", 9).a(4, 6717895942452102504L);
        entityBuilder.a("questionAnswer1", 9).a(5, 3889937831684034175L);
        entityBuilder.a("question2", 9).a(6, 8533856664197679714L);
        entityBuilder.a("questionAnswer2", 9).a(7, 6388082870418286464L);
        entityBuilder.a("question3", 9).a(8, 5270208650752215835L);
        entityBuilder.a("questionAnswer3", 9).a(9, 8063541239085024168L);
        propertyBuilder = entityBuilder.a("headImage", 5);
        propertyBuilder.a(10, 9147677321149052786L);
        propertyBuilder.a(4);
        entityBuilder.a("gender", 9).a(11, 5593142155254182231L);
        entityBuilder.a("city", 9).a(12, 8972520605013384411L);
        entityBuilder.a("signature", 9).a(13, 4589169522761655945L);
        entityBuilder.a("sole", 9).a(14, 6112225087501993014L);
        entityBuilder.a("loginAccount", 9).a(15, 8198975206038483922L);
        entityBuilder.b();
    }

    private static void buildEntityConversation(f_2 modelBuilder) {
        f_2.a_2 entityBuilder = modelBuilder.a("Conversation");
        entityBuilder.a(8, 2973496068925916583L);
        entityBuilder.b(14, 2766632774971325484L);
        f_2.b_2 propertyBuilder;
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 659855901711683486L);
        propertyBuilder.a(1);
        entityBuilder.a("sole", 9).a(2, 7341661451586421943L);
        propertyBuilder = entityBuilder.a("type", 5);
        propertyBuilder.a(3, 3114156597355714968L);
        propertyBuilder.a(4);
        entityBuilder.a("ownerSole", 9).a(4, 1788816660878994664L);
        entityBuilder.a("adminSole", 9).a(5, 4293444730806486892L);
        entityBuilder.a("members", 9).a(6, 2912711992594900666L);
        // name takes id 11 though it is declared between ids 6 and 7. Ids here do not follow field
        // order.
        entityBuilder.a("name", 9).a(11, 8777545512390991410L);
        propertyBuilder = entityBuilder.a("unRead", 5);
        propertyBuilder.a(7, 2863391447545536401L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("status", 5);
        propertyBuilder.a(13, 2333994100562539637L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("notReminder", 1);
        propertyBuilder.a(8, 5765874911712187187L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("isTop", 1);
        propertyBuilder.a(9, 456257066860016629L);
        propertyBuilder.a(4);
        entityBuilder.a("lastMessage", 9).a(10, 5739036887109553549L);
        propertyBuilder = entityBuilder.a("topTimeMills", 6);
        propertyBuilder.a(14, 2766632774971325484L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("updateTimeMills", 6);
        propertyBuilder.a(12, 9209521190284093545L);
        propertyBuilder.a(4);
        entityBuilder.b();
    }

    private static void buildEntityLocation(f_2 modelBuilder) {
        f_2.a_2 entityBuilder = modelBuilder.a("Location");
        entityBuilder.a(7, 6429358434569761582L);
        // speed (id 9, type 7) is the last property id, and md5 is id 7 though declared before
        // sole (4).
        entityBuilder.b(9, 4639629678490290848L);
        f_2.b_2 propertyBuilder;
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 8663802462642190086L);
        propertyBuilder.a(1);
        propertyBuilder = entityBuilder.a("lat", 8);
        propertyBuilder.a(2, 1059649458265373036L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("lng", 8);
        propertyBuilder.a(3, 4361371662636180037L);
        propertyBuilder.a(4);
        entityBuilder.a("md5", 9).a(7, 4025549881588991503L);
        entityBuilder.a("sole", 9).a(4, 8019276699993590821L);
        propertyBuilder = entityBuilder.a("angle", 5);
        propertyBuilder.a(5, 3512535283800585404L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("sendTimeMills", 6);
        propertyBuilder.a(6, 2344561304554262740L);
        propertyBuilder.a(4);
        entityBuilder.a("name", 9).a(8, 23361843377267377L);
        propertyBuilder = entityBuilder.a("speed", 7);
        propertyBuilder.a(9, 4639629678490290848L);
        propertyBuilder.a(4);
        entityBuilder.b();
    }

    private static void buildEntityChatMessage(f_2 modelBuilder) {
        f_2.a_2 entityBuilder = modelBuilder.a("ChatMessage");
        // ChatMessage's id/uid pair is the same one passed to modelBuilder.a in getModel, making
        // it the last entity id.
        entityBuilder.a(9, 6870666130225835172L);
        entityBuilder.b(14, 3114945506234956838L);
        f_2.b_2 propertyBuilder;
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 4577246871717442310L);
        propertyBuilder.a(1);
        propertyBuilder = entityBuilder.a("type", 5);
        propertyBuilder.a(2, 4060425189840289551L);
        propertyBuilder.a(4);
        entityBuilder.a("content", 9).a(3, 1323427301169538192L);
        entityBuilder.a("conversationSole", 9).a(4, 5697648580054414039L);
        entityBuilder.a("senderSole", 9).a(5, 2728209892957546675L);
        entityBuilder.a("senderUser", 9).a(11, 5300236028254058745L);
        propertyBuilder = entityBuilder.a("createTimeMills", 6);
        propertyBuilder.a(12, 8257352867793490220L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("updateTimeMills", 6);
        propertyBuilder.a(13, 8737842131914961709L);
        propertyBuilder.a(4);
        entityBuilder.a("ownerSole", 9).a(8, 6125332514548712451L);
        entityBuilder.a("filePath", 9).a(9, 7806307875592212691L);
        propertyBuilder = entityBuilder.a("isRead", 1);
        propertyBuilder.a(14, 3114945506234956838L);
        propertyBuilder.a(4);
        entityBuilder.b();
    }

    private static void buildEntityFriendRelation(f_2 modelBuilder) {
        f_2.a_2 entityBuilder = modelBuilder.a("FriendRelation");
        entityBuilder.a(6, 7293564662917542051L);
        entityBuilder.b(9, 2693647217734856861L);
        f_2.b_2 propertyBuilder;
        propertyBuilder = entityBuilder.a("id", 6);
        propertyBuilder.a(1, 2010600923509800196L);
        propertyBuilder.a(1);
        entityBuilder.a("sole", 9).a(2, 2874986961898979779L);
        entityBuilder.a("owners", 9).a(3, 7860585619373881787L);
        entityBuilder.a("senderSole", 9).a(4, 8313522969876004886L);
        entityBuilder.a("receiverSole", 9).a(5, 1075324569484212326L);
        propertyBuilder = entityBuilder.a("status", 5);
        propertyBuilder.a(6, 8998237406497019537L);
        propertyBuilder.a(4);
        propertyBuilder = entityBuilder.a("updateTimeMills", 6);
        propertyBuilder.a(7, 5369878467933350549L);
        propertyBuilder.a(4);
        entityBuilder.a("introduce", 9).a(8, 2402804878082787322L);
        propertyBuilder = entityBuilder.a("isRead", 1);
        propertyBuilder.a(9, 2693647217734856861L);
        propertyBuilder.a(4);
        entityBuilder.b();
    }

    private static void buildEntityBroadcast(f_2 modelBuilder) {
        f_2.a_2 entityBuilder = modelBuilder.a("Broadcast");
        entityBuilder.a(4, 520383887149841639L);
        entityBuilder.b(6, 7721918714565299581L);
        f_2.b_2 propertyBuilder;
        propertyBuilder = entityBuilder.a("id", 6);
        // Broadcast's "id" property uses property id 5, not 1 as in the other entities. Its last
        // property id is 6 (ownersSole).
        propertyBuilder.a(5, 2746885613571542819L);
        propertyBuilder.a(1);
        entityBuilder.a("ownersSole", 9).a(6, 7721918714565299581L);
        entityBuilder.a("toSole", 9).a(2, 2428409511361412649L);
        propertyBuilder = entityBuilder.a("type", 5);
        propertyBuilder.a(3, 1465629889438685158L);
        propertyBuilder.a(4);
        entityBuilder.a("data", 9).a(4, 8528892022558276431L);
        entityBuilder.b();
    }

    /**
     * Creates a new store builder with the model and all entities registered.
     */
    public static b_2 builder() {
        b_2 builder = new b_2(getModel());

        builder.a(Equipment_.__INSTANCE);
        builder.a(User_.__INSTANCE);
        builder.a(Account_.__INSTANCE);
        builder.a(Conversation_.__INSTANCE);
        builder.a(Location_.__INSTANCE);
        builder.a(ChatMessage_.__INSTANCE);
        builder.a(FriendRelation_.__INSTANCE);
        builder.a(Broadcast_.__INSTANCE);

        return builder;
    }

}
