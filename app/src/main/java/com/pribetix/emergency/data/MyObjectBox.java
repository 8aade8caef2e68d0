/*
 * Builds the ObjectBox schema for eight entities and hands it, with each entity's metadata object,
 * to a BoxStoreBuilder. getModel runs one build method per entity against a shared ModelBuilder,
 * and then serializes the result to bytes. Each build method names its entity and gives its id/uid
 * pair and its highest property id. It then adds every property with a type code, an id/uid pair
 * and, for some, flags. builder() feeds those bytes to a new BoxStoreBuilder and registers the
 * matching EntityInfo instances, so names and ids must agree in both places, as "User" with entity
 * id 3 does in User_.
 */
package com.pribetix.emergency.data;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/**
 * Contains current schema (entity meta data).
 */
@SuppressWarnings("all")
public class MyObjectBox {

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Records the highest entity id with its uid; entity ids in use below run from 1 to 9,
        // with 5 absent.
        modelBuilder.lastEntityId(9, 6870666130225835172L);
        modelBuilder.lastIndexId(1, 8136806982117700664L);
        modelBuilder.lastRelationId(2, 7123070087580823429L);
        // Entities are added here in the order the builders run. Each build method must close its
        // entity with entityDone() before the next modelBuilder.entity(name) call starts another.
        buildEntityEquipment(modelBuilder);
        buildEntityUser(modelBuilder);
        buildEntityAccount(modelBuilder);
        buildEntityConversation(modelBuilder);
        buildEntityLocation(modelBuilder);
        buildEntityChatMessage(modelBuilder);
        buildEntityFriendRelation(modelBuilder);
        buildEntityBroadcast(modelBuilder);
        // Returns the serialized model; builder() passes these bytes straight to BoxStoreBuilder.
        return modelBuilder.build();
    }

    /**
     * Equipment is the smallest entity, holding a long key and a string address.
     */
    private static void buildEntityEquipment(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Equipment");
        entityBuilder.id(2, 1412271944598429749L);
        entityBuilder.lastPropertyId(3, 731516425473608005L);
        ModelBuilder.PropertyBuilder propertyBuilder;
        // The type codes line up with the Java types that User_ gives the User fields: 6 for long
        // (the id and the *TimeMills fields), 9 for String, 5 for int and 1 for boolean. flags(1)
        // is set only on each entity's "id" property, the one User_ marks as the key.
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 8230972869187655128L);
        propertyBuilder.flags(1);
        // Properties without flags are set up in one chained call, while the others keep
        // propertyBuilder so that flags can be called next.
        entityBuilder.property("address", 9).id(2, 3455837806809191658L);
        entityBuilder.entityDone();
    }

    /**
     * User declares eleven properties in the same order as their ordinals 0 to 10 in User_. Its
     * property ids therefore run out of sequence: heartbeatTimeMills and onlineTimeMills take 11
     * and 12 before ip takes 10, and id 9 is not used.
     */
    private static void buildEntityUser(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("User");
        entityBuilder.id(3, 1766440269643629808L);
        // lastPropertyId repeats the id/uid of the highest property, onlineTimeMills (12,
        // 6616728681582496756L). Every entity below follows the same rule; Account's 15, for
        // example, is loginAccount.
        entityBuilder.lastPropertyId(12, 6616728681582496756L);
        ModelBuilder.PropertyBuilder propertyBuilder;
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 6030641532538540255L);
        propertyBuilder.flags(1);
        entityBuilder.property("userName", 9).id(2, 3106472656714976697L);
        propertyBuilder = entityBuilder.property("headImage", 5);
        propertyBuilder.id(3, 4859360396043947630L);
        // flags(4) appears on every non-id property whose type code is 1, 5, 6, 7 or 8, and on no
        // String (9) property, here and in every other entity.
        propertyBuilder.flags(4);
        entityBuilder.property("gender", 9).id(4, 4770391288460676349L);
        entityBuilder.property("city", 9).id(5, 6589227615097478436L);
        entityBuilder.property("signature", 9).id(6, 6214257245326549286L);
        entityBuilder.property("sole", 9).id(7, 539295092886515310L);
        propertyBuilder = entityBuilder.property("isOnline", 1);
        propertyBuilder.id(8, 1634470393646510548L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("heartbeatTimeMills", 6);
        propertyBuilder.id(11, 3850955367634567756L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("onlineTimeMills", 6);
        propertyBuilder.id(12, 6616728681582496756L);
        propertyBuilder.flags(4);
        entityBuilder.property("ip", 9).id(10, 7308525438420747135L);
        entityBuilder.entityDone();
    }

    /**
     * Account has entity id 1 and fifteen properties, with ids 1 to 15 in declaration order; every
     * one except id and headImage is a string.
     */
    private static void buildEntityAccount(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Account");
        entityBuilder.id(1, 5406359557042388489L);
        entityBuilder.lastPropertyId(15, 8198975206038483922L);
        ModelBuilder.PropertyBuilder propertyBuilder;
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 289563260984174079L);
        propertyBuilder.flags(1);
        entityBuilder.property("userName", 9).id(2, 3611432445311671787L);
        entityBuilder.property("pwd", 9).id(3, 3613194444380872181L);
        entityBuilder.property("question1", 9).id(4, 6717895942452102504L);
        entityBuilder.property("questionAnswer1", 9).id(5, 3889937831684034175L);
        entityBuilder.property("question2", 9).id(6, 8533856664197679714L);
        entityBuilder.property("questionAnswer2", 9).id(7, 6388082870418286464L);
        entityBuilder.property("question3", 9).id(8, 5270208650752215835L);
        entityBuilder.property("questionAnswer3", 9).id(9, 8063541239085024168L);
        propertyBuilder = entityBuilder.property("headImage", 5);
        propertyBuilder.id(10, 9147677321149052786L);
        propertyBuilder.flags(4);
        entityBuilder.property("gender", 9).id(11, 5593142155254182231L);
        entityBuilder.property("city", 9).id(12, 8972520605013384411L);
        entityBuilder.property("signature", 9).id(13, 4589169522761655945L);
        entityBuilder.property("sole", 9).id(14, 6112225087501993014L);
        entityBuilder.property("loginAccount", 9).id(15, 8198975206038483922L);
        entityBuilder.entityDone();
    }

    /**
     * Conversation mixes strings, ints, booleans and longs, and its ids are declared out of order
     * (name 11, status 13, topTimeMills 14). As a result, lastPropertyId points at topTimeMills
     * rather than at the final property, updateTimeMills (12).
     */
    private static void buildEntityConversation(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Conversation");
        entityBuilder.id(8, 2973496068925916583L);
        entityBuilder.lastPropertyId(14, 2766632774971325484L);
        ModelBuilder.PropertyBuilder propertyBuilder;
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 659855901711683486L);
        propertyBuilder.flags(1);
        entityBuilder.property("sole", 9).id(2, 7341661451586421943L);
        propertyBuilder = entityBuilder.property("type", 5);
        propertyBuilder.id(3, 3114156597355714968L);
        propertyBuilder.flags(4);
        entityBuilder.property("ownerSole", 9).id(4, 1788816660878994664L);
        entityBuilder.property("adminSole", 9).id(5, 4293444730806486892L);
        entityBuilder.property("members", 9).id(6, 2912711992594900666L);
        entityBuilder.property("name", 9).id(11, 8777545512390991410L);
        propertyBuilder = entityBuilder.property("unRead", 5);
        propertyBuilder.id(7, 2863391447545536401L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("status", 5);
        propertyBuilder.id(13, 2333994100562539637L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("notReminder", 1);
        propertyBuilder.id(8, 5765874911712187187L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("isTop", 1);
        propertyBuilder.id(9, 456257066860016629L);
        propertyBuilder.flags(4);
        entityBuilder.property("lastMessage", 9).id(10, 5739036887109553549L);
        propertyBuilder = entityBuilder.property("topTimeMills", 6);
        propertyBuilder.id(14, 2766632774971325484L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("updateTimeMills", 6);
        propertyBuilder.id(12, 9209521190284093545L);
        propertyBuilder.flags(4);
        entityBuilder.entityDone();
    }

    /**
     * Location is the only entity using type codes 8 (lat, lng) and 7 (speed); like the other
     * primitive fields, they carry flags(4).
     */
    private static void buildEntityLocation(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Location");
        entityBuilder.id(7, 6429358434569761582L);
        entityBuilder.lastPropertyId(9, 4639629678490290848L);
        ModelBuilder.PropertyBuilder propertyBuilder;
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 8663802462642190086L);
        propertyBuilder.flags(1);
        propertyBuilder = entityBuilder.property("lat", 8);
        propertyBuilder.id(2, 1059649458265373036L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("lng", 8);
        propertyBuilder.id(3, 4361371662636180037L);
        propertyBuilder.flags(4);
        entityBuilder.property("md5", 9).id(7, 4025549881588991503L);
        entityBuilder.property("sole", 9).id(4, 8019276699993590821L);
        propertyBuilder = entityBuilder.property("angle", 5);
        propertyBuilder.id(5, 3512535283800585404L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("sendTimeMills", 6);
        propertyBuilder.id(6, 2344561304554262740L);
        propertyBuilder.flags(4);
        entityBuilder.property("name", 9).id(8, 23361843377267377L);
        propertyBuilder = entityBuilder.property("speed", 7);
        propertyBuilder.id(9, 4639629678490290848L);
        propertyBuilder.flags(4);
        entityBuilder.entityDone();
    }

    /**
     * ChatMessage holds entity id 9, the highest, so its id/uid pair is the one getModel passes to
     * lastEntityId.
     */
    private static void buildEntityChatMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ChatMessage");
        entityBuilder.id(9, 6870666130225835172L);
        entityBuilder.lastPropertyId(14, 3114945506234956838L);
        ModelBuilder.PropertyBuilder propertyBuilder;
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 4577246871717442310L);
        propertyBuilder.flags(1);
        propertyBuilder = entityBuilder.property("type", 5);
        propertyBuilder.id(2, 4060425189840289551L);
        propertyBuilder.flags(4);
        entityBuilder.property("content", 9).id(3, 1323427301169538192L);
        entityBuilder.property("conversationSole", 9).id(4, 5697648580054414039L);
        entityBuilder.property("senderSole", 9).id(5, 2728209892957546675L);
        entityBuilder.property("senderUser", 9).id(11, 5300236028254058745L);
        propertyBuilder = entityBuilder.property("createTimeMills", 6);
        propertyBuilder.id(12, 8257352867793490220L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("updateTimeMills", 6);
        propertyBuilder.id(13, 8737842131914961709L);
        propertyBuilder.flags(4);
        entityBuilder.property("ownerSole", 9).id(8, 6125332514548712451L);
        entityBuilder.property("filePath", 9).id(9, 7806307875592212691L);
        propertyBuilder = entityBuilder.property("isRead", 1);
        propertyBuilder.id(14, 3114945506234956838L);
        propertyBuilder.flags(4);
        entityBuilder.entityDone();
    }

    /**
     * FriendRelation uses property ids 1 to 9 once each in declaration order, so its
     * lastPropertyId is the final property, isRead.
     */
    private static void buildEntityFriendRelation(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FriendRelation");
        entityBuilder.id(6, 7293564662917542051L);
        entityBuilder.lastPropertyId(9, 2693647217734856861L);
        ModelBuilder.PropertyBuilder propertyBuilder;
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 2010600923509800196L);
        propertyBuilder.flags(1);
        entityBuilder.property("sole", 9).id(2, 2874986961898979779L);
        entityBuilder.property("owners", 9).id(3, 7860585619373881787L);
        entityBuilder.property("senderSole", 9).id(4, 8313522969876004886L);
        entityBuilder.property("receiverSole", 9).id(5, 1075324569484212326L);
        propertyBuilder = entityBuilder.property("status", 5);
        propertyBuilder.id(6, 8998237406497019537L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("updateTimeMills", 6);
        propertyBuilder.id(7, 5369878467933350549L);
        propertyBuilder.flags(4);
        entityBuilder.property("introduce", 9).id(8, 2402804878082787322L);
        propertyBuilder = entityBuilder.property("isRead", 1);
        propertyBuilder.id(9, 2693647217734856861L);
        propertyBuilder.flags(4);
        entityBuilder.entityDone();
    }

    /**
     * In Broadcast the key property takes id 5 rather than 1, and ownersSole takes 6. Property ids
     * only have to be distinct within one entity, as the reuse of 1, 2 and so on across entities
     * shows, so toSole, type and data at 2 to 4 do not clash.
     */
    private static void buildEntityBroadcast(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Broadcast");
        entityBuilder.id(4, 520383887149841639L);
        entityBuilder.lastPropertyId(6, 7721918714565299581L);
        ModelBuilder.PropertyBuilder propertyBuilder;
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(5, 2746885613571542819L);
        propertyBuilder.flags(1);
        entityBuilder.property("ownersSole", 9).id(6, 7721918714565299581L);
        entityBuilder.property("toSole", 9).id(2, 2428409511361412649L);
        propertyBuilder = entityBuilder.property("type", 5);
        propertyBuilder.id(3, 1465629889438685158L);
        propertyBuilder.flags(4);
        entityBuilder.property("data", 9).id(4, 8528892022558276431L);
        entityBuilder.entityDone();
    }

    /**
     * Creates a new store builder with the model and all entities registered.
     */
    public static BoxStoreBuilder builder() {
        // getModel() rebuilds the schema bytes on every call, so each call to builder() returns a
        // fresh, independent BoxStoreBuilder.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());

        // Each __INSTANCE supplies its entity's properties, cursor factory and id getter. For
        // User, the name "User" and entity id 3 in User_ match buildEntityUser.
        builder.entity(Equipment_.__INSTANCE);
        builder.entity(User_.__INSTANCE);
        builder.entity(Account_.__INSTANCE);
        builder.entity(Conversation_.__INSTANCE);
        builder.entity(Location_.__INSTANCE);
        builder.entity(ChatMessage_.__INSTANCE);
        builder.entity(FriendRelation_.__INSTANCE);
        builder.entity(Broadcast_.__INSTANCE);

        return builder;
    }

}
